package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Una acción registrada en la cuenta (ingresos, cambios, pagos). */
@Serializable
data class ActivityRow(
    val action: String = "",
    val ok: Boolean = true,
    @SerialName("by_admin") val byAdmin: Boolean = false,
    val ip: String = "",
    val detail: String = "",
    @SerialName("created_at") val createdAt: String? = null,
)
