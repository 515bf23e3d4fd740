/*
 * PayPal settings payload that, unlike PaypalConfig, carries the secret itself and has no
 * defaults, so every field must be supplied.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaypalConfigRequest(
    val enabled: Boolean,
    @SerialName("client_id") val clientId: String,
    val secret: String,
    val sandbox: Boolean,
    @SerialName("fee_percent") val feePercent: String,
)
