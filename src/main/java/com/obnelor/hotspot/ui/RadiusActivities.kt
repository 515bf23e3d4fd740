/*
 * Maps a RADIUS status string to a label and a C color; unknown statuses show as new.
 */
package com.obnelor.hotspot.ui

fun radiusStatus(status: String): Pair<String, Int> = when (status) {
    "activa" -> "En uso" to C.primary
    "usada" -> "Terminada" to C.warn
    "conectada" -> "Conectada" to C.ok
    else -> "Nueva" to C.muted
}
