/*
 * Holds one shop sale decoded by kotlinx.serialization from JSON whose snake_case keys map onto
 * these camelCase properties.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so any other key missing from the input decodes as empty text, a zero
 * amount, a pending status or null.
 */
@Serializable
data class ShopSale(
    val id: Int,
    @SerialName("router_name") val routerName: String = "",
    @SerialName("customer_id") val customerId: Int? = null,
    @SerialName("customer_name") val customerName: String = "",
    val phone: String = "",
    val profile: String = "",
    val amount: Int = 0,
    val status: String = "pending",
    val method: String = "",
    val code: String = "",
    @SerialName("tx_id") val txId: String = "",
    val mac: String = "",
    val note: String = "",
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("paid_at") val paidAt: String? = null,
)
