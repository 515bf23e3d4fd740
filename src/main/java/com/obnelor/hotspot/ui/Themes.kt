/*
 * Holds a fixed list of seven palettes and tracks which one is active. apply looks up a key with
 * byKey, stores the match in current and then passes it to C.apply. Until apply is called, current
 * is the first list entry and C.apply has not received it.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.R

object Themes {
    /**
     * Equals the key of the first entry in all, so it selects the same palette that byKey falls
     * back to.
     */
    const val DEFAULT = "grafito"

    /**
     * Order matters because the first entry is both the initial value of current and the fallback
     * for unknown keys. Each entry pairs a distinct key with a display name, a boolean, eight
     * colors and a style resource. Each color is a 0xFF-alpha Long literal converted with toInt,
     * so values above Int.MAX_VALUE become negative Ints with the same bit pattern.
     */
    val all = listOf(
        Palette("grafito", "Grafito", true,
            0xFF111315.toInt(), 0xFF1A1D21.toInt(), 0xFF23272C.toInt(), 0xFF2B3036.toInt(),
            0xFFECEEF1.toInt(), 0xFF959CA5.toInt(), 0xFF35C2E0.toInt(), 0xFF04161C.toInt(),
            R.style.Theme_ObneLor_Grafito),
        Palette("cian", "Cian Noche", true,
            0xFF070B11.toInt(), 0xFF0F1620.toInt(), 0xFF16202C.toInt(), 0xFF233142.toInt(),
            0xFFE6EDF5.toInt(), 0xFF8B9BB0.toInt(), 0xFF22D3EE.toInt(), 0xFF03222B.toInt(),
            R.style.Theme_ObneLor),
        Palette("violeta", "Violeta Carbon", true,
            0xFF0B0A12.toInt(), 0xFF15131F.toInt(), 0xFF1D1A2B.toInt(), 0xFF2E2944.toInt(),
            0xFFEDEAF7.toInt(), 0xFF9C95B8.toInt(), 0xFFA78BFA.toInt(), 0xFF160D33.toInt(),
            R.style.Theme_ObneLor_Violeta),
        Palette("verde", "Verde Terminal", true,
            0xFF060F0B.toInt(), 0xFF0D1914.toInt(), 0xFF13231B.toInt(), 0xFF1F3A2D.toInt(),
            0xFFE2F3EA.toInt(), 0xFF87AA99.toInt(), 0xFF34D399.toInt(), 0xFF02231A.toInt(),
            R.style.Theme_ObneLor_Verde),
        Palette("ambar", "Ambar Grafito", true,
            0xFF0D0C0A.toInt(), 0xFF171512.toInt(), 0xFF201D19.toInt(), 0xFF342F28.toInt(),
            0xFFF3EEE7.toInt(), 0xFFA99F91.toInt(), 0xFFF59E0B.toInt(), 0xFF241600.toInt(),
            R.style.Theme_ObneLor_Ambar),
        Palette("azul", "Azul Profundo", true,
            0xFF050A17.toInt(), 0xFF0C1427.toInt(), 0xFF121D35.toInt(), 0xFF21304F.toInt(),
            0xFFE5ECF8.toInt(), 0xFF8B9AB9.toInt(), 0xFF60A5FA.toInt(), 0xFF051430.toInt(),
            R.style.Theme_ObneLor_Azul),
        Palette("claro", "Claro", false,
            0xFFF4F6FA.toInt(), 0xFFFFFFFF.toInt(), 0xFFF1F5F9.toInt(), 0xFFE2E8F0.toInt(),
            0xFF0F172A.toInt(), 0xFF64748B.toInt(), 0xFF0E7490.toInt(), 0xFFFFFFFF.toInt(),
            R.style.Theme_ObneLor_Claro)
    )

    /**
     * The setter is private, so only apply can change it.
     */
    var current: Palette = all.first(); private set
    /**
     * Null or unrecognized keys return the first palette instead of failing; for example,
     * byKey("rojo") gives the grafito entry.
     */
    fun byKey(key: String?) = all.firstOrNull { it.key == key } ?: all.first()
    /**
     * current is updated before C.apply receives it.
     */
    fun apply(key: String?) { current = byKey(key); C.apply(current) }
}
