/*
 * Serializable email and password pair; neither field has a default, so decoding requires both.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val email: String, val password: String)
