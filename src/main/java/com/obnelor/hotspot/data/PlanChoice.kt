package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The selected plan and its options.
 */
@Serializable
data class PlanChoice(
    val plan: String = "",
    val routers: Int = 1,
    @SerialName("remote_access") val remoteAccess: Boolean = false,
    val pools: Int = 0,
    val pppoe: Int = 0,
    val months: Int = 1,
    val shop: Boolean = false,
)
