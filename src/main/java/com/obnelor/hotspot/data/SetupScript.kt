/*
 * Holds one router's setup data as decoded by kotlinx.serialization: install and uninstall
 * scripts, the VPN type, and the server host and port.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property is nullable or has a default, so decoding fails when any of these keys is absent
 * from the JSON.
 */
@Serializable
data class SetupScript(
    @SerialName("router_id") val routerId: Int,
    @SerialName("vpn_type") val vpnType: String,
    val script: String,
    @SerialName("uninstall_script") val uninstallScript: String,
    @SerialName("requires_v7") val requiresV7: Boolean,
    @SerialName("server_host") val serverHost: String,
    @SerialName("server_port") val serverPort: Int,
)
