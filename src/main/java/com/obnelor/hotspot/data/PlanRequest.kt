/*
 * Carries a plan's settings (name, rate strings, user count, time limits, data cap, MAC lock,
 * price) as a kotlinx-serializable object.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field but name has a default, so decoded input may omit it; three properties map to
 * snake_case keys.
 */
@Serializable
data class PlanRequest(
    val name: String,
    val upload: String = "",
    val download: String = "",
    @SerialName("shared_users")    val sharedUsers: Int = 1,
    val validity: Long           = 0,
    val uptime: Long             = 0,
    @SerialName("data_mb")         val dataMb: Long    = 0,
    @SerialName("lock_mac")        val lockMac: Boolean = false,
    val price: String            = "0"
)
