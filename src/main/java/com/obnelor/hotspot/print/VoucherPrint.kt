package com.obnelor.hotspot.print

import java.text.Normalizer

/** Normaliza el texto a ASCII imprimible (sin tildes, ni scripts raros, ni emojis: no rompen el PDF). */
fun ascii(text: String): String {
    val decomposed = Normalizer.normalize(text, Normalizer.Form.NFD)
    // NFD splits accented letters, so removing marks turns "é" into "e".
    val noMarks = Regex("\\p{M}+").replace(decomposed, "")
    // Anything else outside printable ASCII is dropped entirely.
    return Regex("[^\\x20-\\x7E]").replace(noMarks, "")
}
