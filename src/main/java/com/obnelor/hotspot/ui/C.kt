package com.obnelor.hotspot.ui

/**
 * Theme colours. [apply] sets them all at once from a [Palette].
 */
object C {
    /**
     * Zero only until the object's init applies the first theme, which runs before any member is
     * read.
     */
    var primary: Int = 0;      private set
    var onPrimary: Int = 0;    private set
    var bg: Int = 0;           private set
    var surface: Int = 0;      private set
    var surface2: Int = 0;     private set
    var border: Int = 0;       private set
    var text: Int = 0;         private set
    var muted: Int = 0;        private set
    /** Bar colour; on dark themes the surface blended toward the background. */
    var bar: Int = 0;          private set
    /** Raised surface: text colour blended into surface2. */
    var raised: Int = 0;       private set
    /** Subtle divider line. */
    var line: Int = 0;         private set
    /** Secondary text (between muted and text). */
    var text2: Int = 0;        private set
    /** Faint colour: muted blended toward the background. */
    var faint: Int = 0;        private set
    /** Light primary tint over the surface. */
    var primarySoft: Int = 0;  private set
    /** Fixed ink colour; does not change with the theme. */
    val ink: Int = 0xFF0B0F1A.toInt()
    /** Success / warning / danger accents, lighter on dark themes. */
    var ok: Int = 0;           private set
    var warn: Int = 0;         private set
    var bad: Int = 0;          private set
    /** Ripple overlay colour, theme-fitted. */
    var ripple: Int = 0;       private set
    /** True when the active theme is a dark one. Read-only. */
    var dark: Boolean = true;  private set

    /**
     * Replaces every colour, plain and derived, so each value always matches the last palette
     * applied.
     */
    fun apply(p: Palette) {
        dark = p.dark
        primary = p.primary
        onPrimary = p.onPrimary
        bg = p.bg
        surface = p.surface
        surface2 = p.surface2
        border = p.border
        text = p.text
        muted = p.muted
        bar = if (p.dark) blend(p.surface, p.bg, 0.45f) else p.surface
        raised = blend(p.text, p.surface2, if (p.dark) 0.12f else 0.06f)
        line = blend(p.text, p.surface, if (p.dark) 0.07f else 0.09f)
        text2 = blend(p.text, p.muted, 0.6f)
        faint = blend(p.muted, p.bg, 0.62f)
        primarySoft = blend(p.primary, p.surface, if (p.dark) 0.12f else 0.10f)
        // Accents come from the dark flag, not the palette, so every palette of one mode shares
        // them.
        ok = if (p.dark) 0xFF3FB950.toInt() else 0xFF1A7F37.toInt()
        warn = if (p.dark) 0xFFD29922.toInt() else 0xFF9A6700.toInt()
        bad = if (p.dark) 0xFFF85149.toInt() else 0xFFCF222E.toInt()
        // 0x22 and 0x1A are alpha bytes, about 13% white on dark and 10% black on light; these fit
        // in Int, while the 0xFF… literals above exceed Int.MAX_VALUE and need toInt().
        ripple = if (p.dark) 0x22FFFFFF else 0x1A000000
    }

    // start with the first theme
    init { apply(Themes.all.first()) }
}
