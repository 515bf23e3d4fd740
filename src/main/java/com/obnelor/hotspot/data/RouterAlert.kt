package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An alert raised for a router. */
@Serializable
data class RouterAlert(
    val id: Int,
    @SerialName("router_id") val routerId: Int? = null,
    @SerialName("router_name") val routerName: String = "",
    val kind: String = "down",
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
