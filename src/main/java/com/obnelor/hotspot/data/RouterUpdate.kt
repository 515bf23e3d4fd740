/*
 * Carries an optional router name, API port and hotspot DNS for JSON, each field null unless set.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RouterUpdate(
    val name: String? = null,
    @SerialName("api_port") val apiPort: Int? = null,
    @SerialName("hotspot_dns") val hotspotDns: String? = null,
)
