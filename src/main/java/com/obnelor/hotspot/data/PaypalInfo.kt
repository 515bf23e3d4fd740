/*
 * PayPal settings read from JSON; absent fields decode as disabled with a "0" fee string.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaypalInfo(
    val enabled: Boolean = false,
    @SerialName("fee_percent") val feePercent: String = "0",
)
