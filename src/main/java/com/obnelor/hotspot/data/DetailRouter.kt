/*
 * Holds one router's details, decoded by kotlinx.serialization from JSON whose snake_case keys map
 * to these fields through SerialName.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required. Any other missing key takes its default: empty text, zero counts, "off" for
 * radiusState, and null for the two timestamps, which stay unparsed strings.
 */
@Serializable
data class DetailRouter(
    val id: Int,
    val name: String = "",
    val status: String = "",
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
    @SerialName("last_error") val lastError: String = "",
    @SerialName("ros_version") val rosVersion: String = "",
    val identity: String = "",
    @SerialName("board_name") val boardName: String = "",
    @SerialName("vpn_type") val vpnType: String = "",
    @SerialName("tunnel_ip") val tunnelIp: String = "",
    @SerialName("hotspot_dns") val hotspotDns: String = "",
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("vouchers_month") val vouchersMonth: Int = 0,
    @SerialName("vouchers_total") val vouchersTotal: Int = 0,
    @SerialName("radius_state") val radiusState: String = "off",
)
