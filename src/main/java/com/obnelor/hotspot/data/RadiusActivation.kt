/*
 * Holds decoded activation state; any key left out when decoding falls back to false, an empty
 * string or a null payment.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RadiusActivation(
    val enabled: Boolean = false,
    @SerialName("balance_usd") val balanceUsd: String = "",
    val payment: Payment? = null,
    @SerialName("whatsapp_url") val whatsappUrl: String = "",
)
