package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

// ── 日志 ──
@Serializable
data class LogEntry(val time: String = "", val topics: String = "", val message: String = "")
