/*
 * Serializable remote client record decoded from JSON with snake_case keys.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent fields take the defaults below.
 */
@Serializable
data class RemoteClientInfo(
    val id: Int,
    val name: String = "",
    val kind: String = "wireguard",
    @SerialName("tunnel_ip") val tunnelIp: String = "",
    @SerialName("created_at") val createdAt: String? = null
)
