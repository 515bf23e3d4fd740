package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Fila de la cola de recordatorios: por cada operador con su plan por
// vencer/vencido, el mensaje de WhatsApp ya armado y la URL lista
// para abrir.
@Serializable
data class Reminder(
    val id: Int,
    @SerialName("business_name") val businessName: String = "",
    val email: String = "",
    val phone: String = "",
    @SerialName("plan_expires_at") val planExpiresAt: String? = null,
    @SerialName("days_left") val daysLeft: Int = 0,
    val expired: Boolean = false,
    @SerialName("monthly_usd") val monthlyUsd: String = "0",
    val message: String = "",
    @SerialName("phone_ok") val phoneOk: Boolean = false,
    @SerialName("whatsapp_url") val whatsappUrl: String = "",
    @SerialName("reminded_at") val remindedAt: String? = null,
)
