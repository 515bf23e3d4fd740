/*
 * Serializable payload pairing a router id, written as router_id, with an address.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RadiusCentralRequest(
    @SerialName("router_id") val routerId: Int,
    val address: String,
)
