/*
 * Wraps one enabled flag for JSON; with no default, decoding fails if the key is absent.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class Toggle(
    val enabled: Boolean,
)
