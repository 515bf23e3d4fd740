/*
 * A serializable request that pairs a profile name with a whole-number price.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class ShopPlanRequest(val profile: String, val price: Int)
