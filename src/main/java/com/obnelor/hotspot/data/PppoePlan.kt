/*
 * Serializable PPPoE plan record whose computed speed property builds a display string from the
 * upload and download limits.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class PppoePlan(
    val id: Int,
    val name: String,
    val upload: String = "",
    val download: String = "",
    val price: String = "0",
    val subscribers: Int = 0,
) {
    /** Velocidad formateada: "50M bajada · 10M subida" */
    val speed: String get() {
        if (upload.isBlank() && download.isBlank()) return "Sin límite"
        // A blank side copies the other, so upload "10M" with a blank download gives "10M bajada ·
        // 10M subida".
        val dl = download.ifBlank { upload }
        val ul = upload.ifBlank { download }
        return "$dl bajada · $ul subida"
    }
}
