package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Fields for creating a router. */
@Serializable
data class RouterCreate(
    val name: String,
    @SerialName("vpn_type") val vpnType: String,
)
