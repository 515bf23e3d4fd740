/*
 * Serializable design entry: only key is required; name and description default empty.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class PortalDesign(
    val key: String,
    val name: String = "",
    val description: String = "",
)
