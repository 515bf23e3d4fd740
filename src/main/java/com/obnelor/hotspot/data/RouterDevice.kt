/*
 * Holds one router record that kotlinx.serialization reads from or writes to JSON, mapping
 * snake_case keys onto Kotlin properties. Properties with defaults let a payload leave those keys
 * out and still decode.
 */
package com.obnelor.hotspot.data

import com.obnelor.hotspot.mikrotik.RouterOsApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a key is absent, the timestamps stay null, other text fields become empty strings and
 * counters become zero. apiPort falls back to RouterOsApi.DEFAULT_PORT.
 */
@Serializable
data class RouterDevice(
    val id: Int,
    val name: String,
    @SerialName("vpn_type") val vpnType: String,
    @SerialName("tunnel_ip") val tunnelIp: String,
    val status: String,
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
    @SerialName("last_error") val lastError: String = "",
    @SerialName("ros_version") val rosVersion: String = "",
    val identity: String = "",
    @SerialName("board_name") val boardName: String = "",
    @SerialName("api_port") val apiPort: Int = RouterOsApi.DEFAULT_PORT,
    @SerialName("hotspot_dns") val hotspotDns: String = "",
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("vouchers_month") val vouchersMonth: Int = 0,
    @SerialName("vouchers_limit") val vouchersLimit: Int = 0,
)
