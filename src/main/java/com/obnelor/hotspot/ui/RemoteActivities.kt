package com.obnelor.hotspot.ui

/** Display label and color for a pool status. */
fun poolStatus(status: String): Pair<String, Int> = when (status) {
    "active"   -> "Activa" to C.ok
    "error"    -> "Error" to C.bad
    "inactive" -> "Fuera del plan" to C.muted
    else       -> "Pendiente" to C.warn
}
