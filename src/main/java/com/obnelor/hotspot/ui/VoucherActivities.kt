package com.obnelor.hotspot.ui

// Conjuntos de caracteres para los vouchers: clave y etiqueta.
internal val CHARSETS = listOf(
    "numeros" to "Números",
    "letras" to "Letras",
    "mixto" to "Mixto",
    "mayusculas" to "MAYÚS"
)
