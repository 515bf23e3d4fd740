/*
 * Holds the settings sent to request generated items, serialized with kotlinx.serialization, so
 * any field missing from the input takes its default value.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two properties are read and written under snake_case JSON keys; the others use their own names.
 */
@Serializable
data class GenerateRequest(
    val profile: String,
    val quantity: Int,
    val length: Int = 6,
    val charset: String = "mixto",
    val prefix: String = "",
    @SerialName("same_password") val samePassword: Boolean = true,
    @SerialName("password_length") val passwordLength: Int? = null,
)
