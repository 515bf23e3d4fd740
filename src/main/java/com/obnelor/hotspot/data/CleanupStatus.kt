/*
 * Holds cleanup status fields decoded from JSON with kotlinx.serialization, with snake_case keys
 * mapped to Kotlin property names.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode as false, zero or empty text; only
 * clockFixedAt falls back to null instead.
 */
@Serializable
data class CleanupStatus(
    val installed: Boolean = false,
    val version: Int = 0,
    @SerialName("up_to_date") val upToDate: Boolean = false,
    val enabled: Boolean = false,
    val interval: String = "",
    @SerialName("run_count") val runCount: Int = 0,
    @SerialName("last_started") val lastStarted: String = "",
    @SerialName("router_time") val routerTime: String = "",
    @SerialName("clock_fixed_at") val clockFixedAt: String? = null,
    @SerialName("clock_fixed_by") val clockFixedBy: Long = 0,
)
