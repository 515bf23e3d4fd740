/*
 * Serializable batch record whose snake_case keys map onto fields; only id is required, and price
 * is kept as a string.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DetailBatch(
    val id: Int,
    @SerialName("router_name") val routerName: String = "",
    val profile: String = "",
    val quantity: Int = 0,
    val price: String = "0",
    @SerialName("created_at") val createdAt: String? = null
)
