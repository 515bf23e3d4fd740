/*
 * Models one router row for kotlinx.serialization; only id is required, and the serialized key
 * store_url fills storeUrl.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShopRouterRow(
    val id: Int,
    val name: String = "",
    val enabled: Boolean = false,
    val plans: Int = 0,
    @SerialName("store_url") val storeUrl: String = "",
)
