/*
 * Holds install status, settings, saved profiles and capability flags as one record.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to these defaults, so the capability flags default to true.
 */
@Serializable
data class PortalState(
    val installed: Boolean = false,
    val settings: PortalRequest? = null,
    val profiles: List<PortalProfile> = emptyList(),
    @SerialName("has_hotspot") val hasHotspot: Boolean = true,
    @SerialName("can_write") val canWrite: Boolean = true,
)
