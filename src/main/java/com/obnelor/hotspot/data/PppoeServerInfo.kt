/*
 * Serializable server settings record that maps the hyphenated serialized keys to Kotlin property
 * names; each field becomes empty when missing.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PppoeServerInfo(
    @SerialName("service-name") val serviceName: String = "",
    @SerialName("interface") val iface: String = "",
    @SerialName("default-profile") val defaultProfile: String = ""
)
