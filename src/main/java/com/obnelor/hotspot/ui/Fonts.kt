/*
 * Holds app-wide typefaces that start as system fonts and are swapped for the bundled Inter and
 * JetBrains Mono resources when init runs with a Context. Until init is called, every field keeps
 * its system default.
 */
package com.obnelor.hotspot.ui

import android.content.Context
import android.graphics.Typeface
import com.obnelor.hotspot.R

/**
 * Tipografías (Inter + JetBrains Mono) cargadas desde recursos de fuente; si un recurso no
 * carga se usa la fuente del sistema.
 */
object Fonts {
  /**
   * runCatching turns any exception from getFont into the given fallback, so one font that fails
   * to load never stops the rest from loading.
   */
  private fun load(ctx: Context, id: Int, fallback: Typeface): Typeface =
      runCatching { ctx.resources.getFont(id) }.getOrDefault(fallback)

  var regular: Typeface = Typeface.DEFAULT; private set
  var medium: Typeface = Typeface.DEFAULT; private set
  var semibold: Typeface = Typeface.DEFAULT_BOLD; private set
  var bold: Typeface = Typeface.DEFAULT_BOLD; private set
  var mono: Typeface = Typeface.MONOSPACE; private set
  var monoBold: Typeface = Typeface.MONOSPACE; private set

  fun init(ctx: Context) {
    regular = load(ctx, R.font.inter_regular, Typeface.DEFAULT)
    medium = load(ctx, R.font.inter_medium, Typeface.DEFAULT)
    semibold = load(ctx, R.font.inter_semibold, Typeface.DEFAULT_BOLD)
    bold = load(ctx, R.font.inter_bold, Typeface.DEFAULT_BOLD)
    mono = load(ctx, R.font.jetbrains_mono, Typeface.MONOSPACE)
    monoBold = load(ctx, R.font.jetbrains_mono_bold, Typeface.MONOSPACE)
  }
}
