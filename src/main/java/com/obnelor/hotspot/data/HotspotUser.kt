/*
 * Holds one hotspot user as an immutable serializable record; every field except id and name has a
 * default, so decoding accepts input lacking those other keys.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three properties read snake_case keys through SerialName, the rest use their Kotlin names; a
 * missing status becomes "nueva".
 */
@Serializable
data class HotspotUser(
    val id: String,
    val name: String,
    val password: String = "",
    val profile: String = "",
    val uptime: Long = 0,
    @SerialName("limit_uptime") val limitUptime: Long = 0,
    val bytes: Long = 0,
    @SerialName("limit_bytes") val limitBytes: Long = 0,
    val mac: String = "",
    val comment: String = "",
    val batch: String = "",
    val expires: String = "",
    val status: String = "nueva",
    val disabled: Boolean = false,
    @SerialName("is_voucher") val isVoucher: Boolean = false
)
