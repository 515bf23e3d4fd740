/*
 * Serializable pair of two required strings; decoding fails if either is missing.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class Voucher(
    val u: String,
    val p: String,
)
