/*
 * Holds a decoded top-up result; local and whatsapp_url may be absent from input and then take
 * their default values.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TopupReport(
    val payment: Payment,
    val local: Map<String, String> = emptyMap(),
    @SerialName("whatsapp_url") val whatsappUrl: String = ""
)
