/*
 * Maps JSON router_id, name and used to fields; absent keys default to zero or empty.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RouterUsage(
    @SerialName("router_id") val routerId: Int = 0,
    val name: String = "",
    val used: Int = 0,
)
