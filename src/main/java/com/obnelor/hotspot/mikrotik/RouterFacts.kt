/*
 * Holds facts gathered from a router; major is the leading number of version, or 0 if that is not
 * numeric, and shortVersion keeps its first two space-separated tokens.
 */
package com.obnelor.hotspot.mikrotik

/** Datos reunidos del router. */
data class RouterFacts(
    val host: String,
    val identity: String,
    val version: String,
    val board: String,
    val hotspots: List<String>,
    val alreadyInstalled: Boolean,
) {
    val major: Int get() = version.substringBefore('.').trim().toIntOrNull() ?: 0
    val shortVersion: String get() = version.split(" ").take(2).joinToString(" ").trim()
}
