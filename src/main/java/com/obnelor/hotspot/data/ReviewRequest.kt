/*
 * Serializable holder of one note, which defaults to empty when absent.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class ReviewRequest(
    val note: String = "",
)
