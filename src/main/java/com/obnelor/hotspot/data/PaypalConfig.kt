/*
 * Holds PayPal settings decoded from JSON with snake_case keys; every field has a default, so
 * missing keys decode as disabled and empty.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaypalConfig(
    val enabled: Boolean = false,
    val active: Boolean = false,
    @SerialName("client_id") val clientId: String = "",
    @SerialName("secret_set") val secretSet: Boolean = false,
    val sandbox: Boolean = false,
    @SerialName("fee_percent") val feePercent: String = "0",
    @SerialName("return_url") val returnUrl: String = "",
)
