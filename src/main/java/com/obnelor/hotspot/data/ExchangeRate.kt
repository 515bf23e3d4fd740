/*
 * Decodes one exchange-rate entry; absent keys take their defaults, and the rate stays a string.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class ExchangeRate(
    val code: String = "",
    val label: String = "",
    val rate: String = "0",
)
