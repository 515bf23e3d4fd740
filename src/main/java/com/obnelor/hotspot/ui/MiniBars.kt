/*
 * Draws one rounded bar per value, scaled against the largest value, with its label centred
 * beneath. The last bar and its label use the highlight colours.
 */
package com.obnelor.hotspot.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** Gráfica de barras compacta; la última barra resalta. */
class MiniBars(ctx: Context, private val values: List<Double>, private val labels: List<String>) : View(ctx) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = Fonts.medium }
    override fun onDraw(c: Canvas) {
        if (values.isEmpty()) return
        val labelH = context.dp(16).toFloat(); val barW = context.dp(9).toFloat()
        // Splits the free width evenly between bars, and coerceAtLeast(1) avoids dividing by zero
        // when there is one value. For example, with width 300, barW 27 and five values, the gap
        // is (300-135)/4 = 41.25.
        val gap = (width - barW * values.size) / (values.size - 1).coerceAtLeast(1)
        // Falls back to 1.0 when no value is positive.
        val max = values.maxOrNull()?.takeIf { it > 0 } ?: 1.0
        val chartH = height - labelH - context.dp(2)
        tp.textSize = context.dp(10).toFloat()
        values.forEachIndexed { i, v ->
            val x = i * (barW + gap)
            // Bars are at least 3dp tall, so zero values still show a stub.
            val h = maxOf(context.dp(3).toFloat(), (v / max * chartH).toFloat())
            p.color = if (i == values.size - 1) C.primary else C.raised
            c.drawRoundRect(RectF(x, chartH - h, x + barW, chartH), resources.displayMetrics.density * 3f, resources.displayMetrics.density * 3f, p)
            tp.color = if (i == values.size - 1) C.text2 else C.faint
            c.drawText(labels.getOrElse(i) { "" }, x + barW / 2, height - context.dp(3).toFloat(), tp)
        }
    }
}
