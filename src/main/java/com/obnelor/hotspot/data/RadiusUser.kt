/*
 * Holds one RADIUS account as serializable data, mapping the JSON keys used_time and used_mb to
 * camelCase properties.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field but username has a default, so JSON lacking those keys still decodes.
 */
@Serializable
data class RadiusUser(
    val id: String = "",
    val username: String,
    val password: String = "",
    val profile: String = "",
    val status: String = "nueva",
    @SerialName("used_time") val usedTime: Long = 0L,
    @SerialName("used_mb") val usedMb: Double = 0.0,
    val disabled: Boolean = false,
    val obnelor: Boolean = false,
    val batch: String = ""
)
