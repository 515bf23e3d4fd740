/*
 * Serializable color entry: key is required, name defaults empty, hex has a fixed default.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class PortalColor(
    val key: String,
    val name: String = "",
    val hex: String = "#1D4ED8",
)
