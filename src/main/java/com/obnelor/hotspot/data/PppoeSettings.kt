/*
 * Holds grace, reminder and notice settings; kotlinx.serialization maps them to snake_case keys,
 * and defaults fill missing keys.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PppoeSettings(
    @SerialName("grace_days") val graceDays: Int = 3,
    @SerialName("remind_days") val remindDays: Int = 3,
    @SerialName("notice_phone") val noticePhone: String = "",
    @SerialName("notice_text") val noticeText: String = "",
)
