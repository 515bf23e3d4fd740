/*
 * Serializable outcome of a check: success flag, optional error or warning text, and discovered
 * devices.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing fields decode to a failed, empty result.
 */
@Serializable
data class CheckResult(
    val ok: Boolean = false,
    val error: String? = null,
    val warning: String? = null,
    val info: SystemInfo? = null,
    val hotspots: List<HotspotServer> = emptyList(),
    val router: RouterDevice? = null
)
