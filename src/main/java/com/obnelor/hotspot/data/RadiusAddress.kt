/*
 * Serializable address pairing a required ip with iface, read from the JSON key interface, which
 * defaults to empty.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RadiusAddress(
    val ip: String,
    @SerialName("interface") val iface: String = "",
)
