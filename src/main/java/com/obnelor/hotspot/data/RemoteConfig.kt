/*
 * Holds one remote tunnel configuration record for kotlinx.serialization.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every key is optional when decoding because each property has a default, and tunnelIp is read
 * from tunnel_ip.
 */
@Serializable
data class RemoteConfig(
    val id: Int = 0,
    val name: String = "",
    val kind: String = "wireguard",
    @SerialName("tunnel_ip") val tunnelIp: String = "",
    val filename: String = "",
    val config: String = "",
    val username: String = "",
    val password: String = "",
)
