package com.obnelor.hotspot.data

/**
 * Ajustes de impresión de tickets.
 */
data class PrintSettings(
    val printerAddress: String = "",
    val printerName: String = "",
    val paperWidth: Int = 58,
    val includeQr: Boolean = true,
    val cardsPerRow: Int = 4,
    val header: String = "",
    val footer: String = "Gracias por su compra",
    val design: String = "tarjeta",
    val color: String = "azul",
)
