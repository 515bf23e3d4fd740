/*
 * Decoded JSON pairing a token string with an Account; neither has a default, so both keys are
 * required.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class TokenResponse(
    val token: String,
    val account: Account,
)
