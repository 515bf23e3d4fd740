package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

/** Rutas (relativas al servidor) de las páginas de vista previa del portal. */
@Serializable
data class PortalPreview(val login: String = "", val status: String = "")
