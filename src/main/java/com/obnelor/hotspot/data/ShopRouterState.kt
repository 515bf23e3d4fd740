/*
 * Holds one router's shop fields and its plan rows as a value that kotlinx.serialization can
 * encode and decode.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only router_id must be present when decoding; any other missing key takes its default, so an
 * absent portal reads as "none".
 */
@Serializable
data class ShopRouterState(
    @SerialName("router_id") val routerId: Int,
    val name: String = "",
    val enabled: Boolean = false,
    val installed: Boolean = false,
    @SerialName("store_url") val storeUrl: String = "",
    val portal: String = "none",
    val plans: List<ShopPlanRow> = emptyList(),
)
