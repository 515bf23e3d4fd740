/*
 * Serializable activation request; every field has a default, so missing keys still decode, and
 * withBalance maps to the JSON key with_balance.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RadiusActivationRequest(
    val method: String = "",
    val reference: String = "",
    @SerialName("with_balance") val withBalance: Boolean = false,
)
