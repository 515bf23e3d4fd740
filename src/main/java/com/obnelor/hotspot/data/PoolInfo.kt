/*
 * Holds one pool's data decoded by kotlinx.serialization, mapping snake_case JSON keys onto
 * properties.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; any other missing key takes its default, such as status "pending".
 */
@Serializable
data class PoolInfo(
    val id: Int,
    @SerialName("router_id") val routerId: Int = 0,
    @SerialName("router_name") val routerName: String = "",
    val name: String = "",
    @SerialName("real_net") val realNet: String = "",
    @SerialName("virtual_net") val virtualNet: String = "",
    val status: String = "pending",
    @SerialName("last_error") val lastError: String = "",
    val example: PoolExample = PoolExample(),
)
