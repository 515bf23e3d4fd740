/*
 * Carries a top-up request; all three fields are required, and the amount is sent as a string
 * under the key amount_usd.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TopupRequest(
    @SerialName("amount_usd") val amountUsd: String,
    val method: String,
    val reference: String
)
