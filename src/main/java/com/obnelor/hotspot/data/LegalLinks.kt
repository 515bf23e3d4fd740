package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

/**
 * Rutas de las paginas legales.
 */
@Serializable
data class LegalLinks(
    val privacy: String = "/legal/privacidad",
    val terms: String = "/legal/terminos",
    val refunds: String = "/legal/reembolsos",
    val complete: Boolean = false,
)
