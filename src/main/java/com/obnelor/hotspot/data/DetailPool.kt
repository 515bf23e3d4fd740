/*
 * Holds one pool decoded by kotlinx.serialization, with snake_case JSON keys renamed.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * id has no default, so decoding fails without it.
 */
@Serializable
data class DetailPool(
    val id: Int,
    val name: String = "",
    @SerialName("real_net") val realNet: String = "",
    @SerialName("virtual_net") val virtualNet: String = "",
    val status: String = "",
    @SerialName("router_name") val routerName: String = "",
)
