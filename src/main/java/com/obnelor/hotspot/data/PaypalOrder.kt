/*
 * Holds a PayPal order decoded from snake_case JSON keys; paymentId and approveUrl must be
 * present.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing fee decodes as "0"; a missing amount or total decodes as an empty string.
 */
@Serializable
data class PaypalOrder(
    @SerialName("payment_id") val paymentId: Int,
    @SerialName("approve_url") val approveUrl: String,
    @SerialName("amount_usd") val amountUsd: String = "",
    @SerialName("fee_usd") val feeUsd: String = "0",
    @SerialName("total_usd") val totalUsd: String = "",
)
