package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A router record; only "id" is required, missing fields take the defaults below.
 */
@Serializable
data class RadiusRouter(
    val id: Int,
    val name: String = "",
    val status: String = "",
    @SerialName("ros_version")
    val rosVersion: String = "",
    @SerialName("radius_state")
    val radiusState: String = "off",
    val address: String = "",
    val hotspot: Boolean = false,
    @SerialName("um_version")
    val umVersion: Int = 0,
)
