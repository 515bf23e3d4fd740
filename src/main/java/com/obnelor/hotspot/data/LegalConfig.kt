/*
 * Holds legal contact details decoded with kotlinx.serialization, and every field has a default
 * when its key is missing.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * refundDays is text read from the refund_days key and is "3" when that key is absent.
 */
@Serializable
data class LegalConfig(
    val owner: String = "",
    val country: String = "",
    val email: String = "",
    @SerialName("refund_days") val refundDays: String = "3",
    val updated: String = "",
)
