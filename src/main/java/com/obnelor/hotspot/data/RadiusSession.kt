package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Una sesión RADIUS activa. */
@Serializable
data class RadiusSession(
    val id: String = "",
    val user: String = "",
    val nas: String = "",            // IP del router (NAS)
    val mac: String = "",            // MAC del dispositivo
    val ip: String = "",             // IP asignada
    val uptime: Long = 0,           // Tiempo activo
    @SerialName("used_mb") val usedMb: Double = 0.0,
    @SerialName("router_name") val routerName: String = "",
)
