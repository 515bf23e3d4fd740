package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Aggregated router overview. */
@Serializable
data class Overview(
    val identity: String = "",
    val version: String = "",
    @SerialName("board_name") val boardName: String = "",
    val uptime: Long = 0,
    @SerialName("cpu_load") val cpuLoad: Int = 0,
    @SerialName("memory_used_pct") val memoryUsedPct: Int = 0,
    val hotspots: List<HotspotServer> = emptyList(),
    @SerialName("users_total") val usersTotal: Int = 0,
    @SerialName("vouchers_total") val vouchersTotal: Int = 0,
    @SerialName("active_total") val activeTotal: Int = 0,
    val cleanup: CleanupStatus = CleanupStatus(),
)
