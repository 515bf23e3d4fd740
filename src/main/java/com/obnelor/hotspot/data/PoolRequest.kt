/*
 * Bundles a router id, name and real network for kotlinx.serialization, with snake_case keys; no
 * field has a default.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PoolRequest(
    @SerialName("router_id") val routerId: Int,
    val name: String,
    @SerialName("real_net") val realNet: String,
)
