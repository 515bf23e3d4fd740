/*
 * Describes one session; only id is required, and any other field missing from the input decodes
 * as an empty string or zero.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * timeLeft and loginBy map to the snake_case keys time_left and login_by.
 */
@Serializable
data class ActiveSession(
    val id: String,
    val user: String = "",
    val address: String = "",
    val mac: String = "",
    val uptime: Long = 0,
    val bytes: Long = 0,
    @SerialName("time_left") val timeLeft: Long = 0,
    @SerialName("login_by") val loginBy: String = "",
    val server: String = "",
)
