/*
 * Holds one remote record decoded by kotlinx.serialization, where only id must be present in the
 * input.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing name, kind or tunnel_ip decodes to an empty string, and a missing created_at decodes
 * to null.
 */
@Serializable
data class DetailRemote(
    val id: Int,
    val name: String = "",
    val kind: String = "",
    @SerialName("tunnel_ip") val tunnelIp: String = "",
    @SerialName("created_at") val createdAt: String? = null,
)
