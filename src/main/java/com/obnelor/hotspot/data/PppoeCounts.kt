package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Abonados PPPoE por estado. */
@Serializable
data class PppoeCounts(
    val activos: Int = 0,
    val cortados: Int = 0,
    val vencidos: Int = 0,
    @SerialName("por_vencer") val porVencer: Int = 0,
    val retirados: Int = 0,
)
