package com.obnelor.hotspot.ui

/** Canal de la mezcla t*a + (1-t)*b, limitado a 0..255. */
private fun blendChannel(a: Int, t: Float, b: Int, shift: Int): Int =
    (((a shr shift) and 0xFF) * t + ((b shr shift) and 0xFF) * (1f - t)).toInt().coerceIn(0, 255)

/** Mezcla t*a + (1-t)*b por canal, siempre opaca. */
fun blend(a: Int, b: Int, t: Float): Int =
    (0xFF shl 24) or
            (blendChannel(a, t, b, 16) shl 16) or
            (blendChannel(a, t, b, 8) shl 8) or
            /**
             * Input alpha is ignored; t = 1 returns a, t = 0 returns b.
             */
            blendChannel(a, t, b, 0)

/** Color de contenido (texto/íconos) legible sobre un fondo. Oscuro sobre acentos claros. */
fun onColor(bg: Int): Int {
    val r = (bg shr 16) and 0xFF
    val g = (bg shr 8) and 0xFF
    val b = bg and 0xFF
    // Rec. 709 weights on raw sRGB values; white gives 1.0 and dark text, pure blue about 0.07 and
    // white text.
    val luminance = (r * 0.2126 + g * 0.7152 + b * 0.0722) / 255.0
    return if (luminance > 0.55) 0xFF0B0F14.toInt() else 0xFFFFFFFF.toInt()
}
