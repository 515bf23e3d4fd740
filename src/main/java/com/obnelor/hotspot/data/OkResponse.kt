package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Respuesta simple de confirmación. */
@Serializable
data class OkResponse(
    val ok: Boolean = true,
    @SerialName("uninstall_script") val uninstallScript: String? = null,
)
