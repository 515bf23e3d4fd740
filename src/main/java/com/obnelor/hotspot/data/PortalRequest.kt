/*
 * Carries portal request settings for kotlinx.serialization, and every property has a default, so
 * decoding tolerates missing keys.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * showPrices and customId serialize under snake_case key names.
 */
@Serializable
data class PortalRequest(
    val design: String = "tarjeta",
    val color: String = "azul",
    val title: String = "",
    val message: String = "",
    val whatsapp: String = "",
    val fields: String = "code",
    @SerialName("show_prices") val showPrices: Boolean = true,
    @SerialName("custom_id") val customId: Int? = null,
)
