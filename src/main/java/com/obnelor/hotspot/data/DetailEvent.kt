/*
 * Holds one event decoded from JSON by kotlinx.serialization.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to empty strings, or to null for createdAt.
 */
@Serializable
data class DetailEvent(
    @SerialName("router_name") val routerName: String = "",
    val kind: String = "",
    @SerialName("created_at") val createdAt: String? = null,
)
