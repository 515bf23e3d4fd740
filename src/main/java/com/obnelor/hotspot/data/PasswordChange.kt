/*
 * Carries the current and new password together as one serializable value, encoded under the
 * snake_case keys current_password and new_password.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PasswordChange(
    @SerialName("current_password") val currentPassword: String,
    @SerialName("new_password") val newPassword: String
)
