/*
 * Holds the sign-up fields for JSON serialization, mapping businessName and acceptTerms to
 * snake_case keys.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With kotlinx defaults, an unchanged phone or acceptTerms is left out of the JSON unless
 * encodeDefaults is enabled.
 */
@Serializable
data class RegisterRequest(
    @SerialName("business_name") val businessName: String,
    val email: String,
    val password: String,
    val phone: String = "",
    @SerialName("accept_terms") val acceptTerms: Boolean = true,
)
