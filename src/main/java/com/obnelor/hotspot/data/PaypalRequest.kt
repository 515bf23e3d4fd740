/*
 * Serializable request data with a kind, an optional plan choice and a dollar amount string.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, missing plan and amount_usd fields become null and an empty string.
 */
@Serializable
data class PaypalRequest(
    val kind: String,
    val plan: PlanChoice? = null,
    @SerialName("amount_usd") val amountUsd: String = "",
)
