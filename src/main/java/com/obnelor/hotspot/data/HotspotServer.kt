/*
 * Holds one hotspot server record decoded by kotlinx.serialization, mapping snake_case keys and
 * the keyword "interface" onto Kotlin property names.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing a key still decodes, leaving an empty string or
 * false.
 */
@Serializable
data class HotspotServer(
    val name: String = "",
    @SerialName("interface") val iface: String = "",
    val disabled: Boolean = false,
    @SerialName("dns_name") val dnsName: String = "",
    val address: String = "",
    @SerialName("login_by") val loginBy: String = ""
)
