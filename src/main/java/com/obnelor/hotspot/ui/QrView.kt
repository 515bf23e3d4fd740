/*
 * Square view that paints a white background and then draws the QR code of its text across its
 * whole width through Qr.draw.
 */
package com.obnelor.hotspot.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import com.obnelor.hotspot.print.Qr

/** Código QR cuadrado sobre fondo blanco. */
class QrView(ctx: Context, private val text: String) : View(ctx) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height spec is ignored: the side is the available width capped by dp(280), so the
        // view always stays square.
        val side = minOf(MeasureSpec.getSize(widthMeasureSpec), dp(280))
        setMeasuredDimension(side, side)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.WHITE)
        Qr.draw(canvas, text, 0f, 0f, width.toFloat())
    }
}
