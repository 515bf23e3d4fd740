/*
 * Serializable router record; only id is required, and tunnel_ip and vpn_type keys map to
 * camelCase properties.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoteRouter(
    val id: Int,
    val name: String = "",
    @SerialName("tunnel_ip") val tunnelIp: String = "",
    @SerialName("vpn_type") val vpnType: String = "",
    val status: String = ""
)
