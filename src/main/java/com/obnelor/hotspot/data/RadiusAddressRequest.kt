/*
 * Serializable request body holding one address string; it has no default, so JSON input must
 * include it.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class RadiusAddressRequest(
    val address: String,
)
