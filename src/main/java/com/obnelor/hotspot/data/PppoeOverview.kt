/*
 * Holds a PPPoE summary decoded with kotlinx.serialization, combining quota, billing, settings,
 * plans and routers in one value.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes. Snake_case keys map
 * through SerialName, and money amounts stay as strings.
 */
@Serializable
data class PppoeOverview(
    val enabled: Boolean = false,
    val limit: Int = 0,
    val used: Int = 0,
    val blocks: Int = 0,
    @SerialName("block_size") val blockSize: Int = 100,
    @SerialName("price_block") val priceBlock: String = "5",
    val currency: String = "$",
    val counts: PppoeCounts = PppoeCounts(),
    @SerialName("collected_month") val collectedMonth: String = "0",
    @SerialName("owed_total") val owedTotal: String = "0",
    val settings: PppoeSettings = PppoeSettings(),
    val plans: List<PppoePlan> = emptyList(),
    val routers: List<PppoeRouter> = emptyList(),
)
