/*
 * ReplacementSpan that draws a drawable in place of the characters it covers. It reserves a width
 * of sizePx plus gapPx and centers the icon vertically between the line's top and bottom.
 */
package com.obnelor.hotspot.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ReplacementSpan

/** Dibuja un icono de [sizePx] en lugar del carácter, seguido de un hueco de [gapPx]. */
class IconSpan(private val icon: Drawable, private val sizePx: Int, private val gapPx: Int) : ReplacementSpan() {

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
        sizePx + gapPx

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float,
                      top: Int, y: Int, bottom: Int, paint: Paint) {
        canvas.save()
        // For example, a line with top 0 and bottom 48 and an icon size of 24 gives a vertical
        // offset of (48 - 0 - 24) / 2 = 12.
        canvas.translate(x, top + (bottom - top - sizePx) / 2f)
        icon.setBounds(0, 0, sizePx, sizePx)
        icon.draw(canvas)
        // Restoring the canvas undoes the translation, so the text that follows is drawn at its
        // normal position.
        canvas.restore()
    }
}
