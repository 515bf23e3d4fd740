/*
 * Serializable body whose single field maps to the JSON key "vpn_type".
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VpnChange(
    @SerialName("vpn_type") val vpnType: String,
)
