/*
 * Serializable shop plan row; price is stored as text while onlinePrice is an integer.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only profile is required; onlinePrice reads the online_price key.
 */
@Serializable
data class ShopPlanRow(
    val profile: String,
    val detail: String = "",
    val price: String = "0",
    val selling: Boolean = false,
    @SerialName("online_price") val onlinePrice: Int = 0,
)
