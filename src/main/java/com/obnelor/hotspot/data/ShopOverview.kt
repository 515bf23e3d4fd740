/*
 * A shop summary decoded from JSON with kotlinx.serialization, with snake_case keys mapped onto
 * its properties.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the JSON decode to false, zero, empty or
 * default objects.
 */
@Serializable
data class ShopOverview(
    val allowed: Boolean = false,
    @SerialName("in_plan") val inPlan: Boolean = false,
    @SerialName("price_usd") val priceUsd: String = "5",
    val settings: ShopSettings = ShopSettings(),
    val today: ShopCount = ShopCount(),
    val month: ShopCount = ShopCount(),
    val customers: Int = 0,
    val routers: List<ShopRouterRow> = emptyList(),
)
