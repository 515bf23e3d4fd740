package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

/** Perfil de hotspot del router y su carpeta de páginas (vacía = la interna). */
@Serializable
data class PortalProfile(val name: String = "", val dir: String = "")
