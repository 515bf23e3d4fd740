/*
 * Encodes text as a QR code into a grid of dark and light modules, then paints each dark module as
 * a black square on a Canvas, scaled so the whole code, margin included, fills the given size.
 */
package com.obnelor.hotspot.print

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object Qr {
    fun matrix(text: String): Array<BooleanArray> {
        val hints = mapOf(
            EncodeHintType.MARGIN to 2,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M
        )
        // Width and height of 0 let the writer choose the smallest grid, with a two-module margin
        // on each side.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
        return Array(m.height) { y -> BooleanArray(m.width) { x -> m.get(x, y) } }
    }

    fun draw(canvas: Canvas, text: String, left: Float, top: Float, size: Float) {
        val m = matrix(text)
        // The grid is square, so one cell size serves both axes; for example, 29 rows drawn at
        // size 290 gives 10-pixel cells.
        val cell = size / m.size
        val paint = Paint().apply {
            color = Color.BLACK
            style = Paint.Style.FILL
            // Anti-aliasing is off so that neighbouring modules keep hard edges.
            isAntiAlias = false
        }
        for (y in m.indices) for (x in m[y].indices) {
            if (m[y][x]) {
                canvas.drawRect(left + x * cell, top + y * cell, left + (x + 1) * cell, top + (y + 1) * cell, paint)
            }
        }
    }
}
