/*
 * Holds shop settings as an immutable record that kotlinx.serialization reads and writes, mapping
 * snake_case keys through SerialName.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so input that lacks keys still decodes; {"ready":true} gives
 * payMinutes 10 and the other flags false.
 */
@Serializable
data class ShopSettings(
    @SerialName("public_key") val publicKey: String = "",
    @SerialName("private_set") val privateSet: Boolean = false,
    @SerialName("events_set") val eventsSet: Boolean = false,
    @SerialName("integrity_set") val integritySet: Boolean = false,
    @SerialName("pay_minutes") val payMinutes: Int = 10,
    val ready: Boolean = false,
    val sandbox: Boolean = false,
    @SerialName("events_url") val eventsUrl: String = "",
)
