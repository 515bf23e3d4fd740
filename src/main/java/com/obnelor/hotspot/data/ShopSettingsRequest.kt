/*
 * Holds shop settings as a kotlinx.serialization model whose properties map to snake_case keys.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding throws when any of the five keys is missing.
 */
@Serializable
data class ShopSettingsRequest(
    @SerialName("public_key") val publicKey: String,
    @SerialName("private_key") val privateKey: String,
    @SerialName("events_secret") val eventsSecret: String,
    @SerialName("integrity_secret") val integritySecret: String,
    @SerialName("pay_minutes") val payMinutes: Int
)
