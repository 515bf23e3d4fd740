/*
 * Serializable result holding a server list, an ok flag and error text.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class PppoeCheck(
    val servers: List<PppoeServerInfo> = emptyList(),
    val ok: Boolean = false,
    val error: String = "",
)
