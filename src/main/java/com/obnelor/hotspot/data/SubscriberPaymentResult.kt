/*
 * Serializable result of a subscriber payment, pairing the payment and the subscriber with receipt
 * text.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The whatsappUrl property maps to the JSON key whatsapp_url, and missing text fields decode as
 * empty strings.
 */
@Serializable
data class SubscriberPaymentResult(
    val payment: SubscriberPayment,
    val receipt: String = "",
    val warning: String = "",
    @SerialName("whatsapp_url") val whatsappUrl: String = "",
    val subscriber: Subscriber
)
