/*
 * Holds a decoded price quote, with monthly and total USD amounts kept as strings that default to
 * "0", plus a string map of local values.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Quote(
    @SerialName("monthly_usd") val monthlyUsd: String = "0",
    @SerialName("total_usd") val totalUsd: String = "0",
    val local: Map<String, String> = emptyMap(),
)
