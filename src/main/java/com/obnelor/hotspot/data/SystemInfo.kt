/*
 * Device status snapshot decoded from JSON via kotlinx.serialization, with snake_case keys mapped
 * by SerialName.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the JSON decode as empty strings or zero.
 */
@Serializable
data class SystemInfo(
    val identity: String = "",
    val version: String = "",
    @SerialName("board_name") val boardName: String = "",
    val uptime: Long = 0,
    @SerialName("cpu_load") val cpuLoad: Int = 0,
    @SerialName("memory_used_pct") val memoryUsedPct: Int = 0,
)
