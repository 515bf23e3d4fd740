/*
 * Holds one batch of vouchers made for a router and profile, decoded from or encoded to JSON with
 * kotlinx.serialization.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case JSON keys map through SerialName; id, code, routerId, profile and quantity have no
 * default, so decoding fails without them, while the other fields fall back to their defaults.
 */
@Serializable
data class Batch(
    val id: Int,
    val code: String,
    @SerialName("router_id") val routerId: Int,
    @SerialName("router_name") val routerName: String = "",
    val profile: String,
    val quantity: Int,
    val price: String = "0",
    val validity: Long = 0,
    val uptime: Long = 0,
    @SerialName("data_mb") val dataMb: Long = 0,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("hotspot_dns") val hotspotDns: String = "",
    val vouchers: List<Voucher> = emptyList(),
    val warning: String = "",
)
