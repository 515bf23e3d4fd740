/*
 * Holds app release data for kotlinx.serialization; every property has a default, so JSON lacking
 * any key still decodes, and snake_case keys map through @SerialName.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppRelease(
    val available: Boolean = false,
    @SerialName("version_code") val versionCode: Int = 0,
    @SerialName("version_name") val versionName: String = "",
    val size: Long = 0,
    val sha256: String = "",
    val notes: String = "",
    @SerialName("published_at") val publishedAt: String? = null,
)
