package com.obnelor.hotspot.print

/** Una impresora térmica emparejada (de clásico/SPP). */
data class BtPrinter(val name: String, val address: String)
