package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * PaymentReport — respuesta al reportar un pago: el pago registrado,
 * su cotización y el link de WhatsApp para avisar al operador.
 */
@Serializable
data class PaymentReport(
    val payment: Payment,
    val quote: Quote = Quote(),
    @SerialName("whatsapp_url")
    val whatsappUrl: String = "",
)
