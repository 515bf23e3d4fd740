package com.obnelor.hotspot.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** Router silhouette with a colored first LED. Theme-aware. */
class RouterThumb(ctx: Context, private val led: Int, private val dim: Boolean = false) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(c: Canvas) {
        // Uniform scale fitting a 100x62 design box, then centered; a 200x62 view gives s=1,
        // ox=50.
        val s = minOf(width / 100f, height / 62f)
        val ox = (width - 100 * s) / 2f
        val oy = (height - 62 * s) / 2f
        // A dim thumb draws through an alpha-150 layer, so every later paint.color stays dimmed.
        if (dim) c.saveLayerAlpha(null, 150) else c.save()
        c.translate(ox, oy)
        c.scale(s, s)
        // antennas + body
        paint.color = blend(C.muted, C.surface, .45f)
        paint.style = Paint.Style.FILL
        c.drawRoundRect(RectF(20f, 4f, 24f, 32f), 2f, 2f, paint)
        c.drawRoundRect(RectF(76f, 4f, 80f, 32f), 2f, 2f, paint)
        paint.color = blend(C.text, C.surface, .10f)
        c.drawRoundRect(RectF(4f, 28f, 96f, 58f), 7f, 7f, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1f
        paint.color = blend(C.text, C.surface, .18f)
        c.drawRoundRect(RectF(4f, 28f, 96f, 58f), 7f, 7f, paint)
        paint.style = Paint.Style.FILL
        for (i in 0..4) {
            // Only the first of five LEDs takes the led color; the rest use fixed shades.
            paint.color = when { i == 0 -> led; i < 4 -> blend(C.muted, C.surface, .55f); else -> blend(C.muted, C.surface, .30f) }
            c.drawCircle(16f + i * 9f, 43f, 2.3f, paint)
        }
        paint.color = C.bg
        c.drawRoundRect(RectF(64f, 39f, 86f, 47f), 2f, 2f, paint)
        // Pairs with save() or saveLayerAlpha() so the translate and scale don't affect later drawing.
        c.restore()
    }
}
