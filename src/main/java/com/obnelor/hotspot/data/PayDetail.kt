/*
 * Pairs a text label with a text value; either key may be missing when decoding, and the field
 * then falls back to empty text.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class PayDetail(
    val label: String = "",
    val value: String = ""
)
