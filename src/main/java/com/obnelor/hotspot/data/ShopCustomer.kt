package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Un cliente de la tienda. */
@Serializable
data class ShopCustomer(
    val id: Int,
    val name: String = "",
    val phone: String = "",
    val purchases: Int = 0,
    val total: Int = 0,
    @SerialName("last_mac") val lastMac: String = "",
    @SerialName("last_at") val lastAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    val sales: List<ShopSale> = emptyList(),
)
