/*
 * Serializable report row; key, quantity and value have no defaults, so each must be present when
 * decoding.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class ReportRow(
    val key: String,
    val quantity: Int,
    val value: String
)
