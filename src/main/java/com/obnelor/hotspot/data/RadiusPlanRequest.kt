/*
 * Holds a plan's settings for kotlinx JSON, mapping sharedUsers and dataMb to snake_case keys and
 * giving defaults for every field but name.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to these defaults, and default values are left out of encoded JSON unless
 * encodeDefaults is enabled.
 */
@Serializable
data class RadiusPlanRequest(
    val name: String,
    val upload: String = "",
    val download: String = "",
    @SerialName("shared_users") val sharedUsers: Int = 1,
    val validity: Long = 0L,
    val uptime: Long = 0L,
    @SerialName("data_mb") val dataMb: Long = 0L,
    val price: String = "0"
)
