/*
 * Serializable request pairing an on/off flag with a list of plan entries.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding needs both.
 */
@Serializable
data class ShopRouterRequest(
    val enabled: Boolean,
    val plans: List<ShopPlanRequest>,
)
