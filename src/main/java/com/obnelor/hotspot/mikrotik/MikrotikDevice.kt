/*
 * Holds a router's reported fields plus derived version parts and a deduplication key.
 */
package com.obnelor.hotspot.mikrotik

data class MikrotikDevice(
    val ip: String,
    val mac: String = "",
    val identity: String = "",
    val version: String = "",
    val board: String = "",
    val platform: String = "",
    val iface: String = "",
    val uptimeSeconds: Long = 0
) {
    val shortVersion: String get() = version.split(" ").take(2).joinToString(" ").trim()
    /**
     * For example, "7.14.2 (stable)" gives 7, and unparsable text gives 0.
     */
    val major: Int get() = version.substringBefore('.').trim().toIntOrNull() ?: 0
    val key: String get() = if (mac.isNotBlank()) mac else ip
}
