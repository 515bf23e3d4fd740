/*
 * Draws a receipt-like ticket preview straight onto a Canvas. It fills an off-white paper shape
 * with a zigzag bottom edge, then stacks lines of monospace text using a running y offset, and
 * optionally adds a QR code. One shared Paint is reconfigured before each block, so each draw
 * depends on the color, size and typeface set just before it. All distances are in dp multiplied
 * by the display density.
 */
package com.obnelor.hotspot.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import android.view.View
import com.obnelor.hotspot.print.Qr

/**
 * Vista previa del ticket estilo recibo:
 * ancho completo, con muescas zigzag abajo. El QR se dibuja solo si hay DNS/host. */
class TicketPreview(
    ctx: Context,
    private val business: String, private val user: String, private val pass: String?,
    private val plan: String, private val price: String?, private val validity: String,
    private val dns: String
) : View(ctx) {

    /**
     * Its settings persist between blocks and between onDraw calls, so each block sets what it
     * needs before drawing.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(c: Canvas) {
        val d = resources.displayMetrics.density
        val w = width.toFloat(); val h = height.toFloat()
        // Also used as the horizontal width of each zigzag tooth.
        val notch = 6f * d       // profundidad de las muescas zigzag

        // ── Papel con borde inferior en zigzag ──────────
        val path = Path().apply {
            moveTo(0f, 0f)
            lineTo(w, 0f)
            lineTo(w, h - notch)
            // Walks from right to left in steps of notch, alternating between h and h - notch, and
            // maxOf clamps the last point to x = 0. For example, with w = 100 and notch = 12,
            // points land at x 88, 76, and so on down to 4, then at 0 (clamped from -8).
            var down = true; var x = w
            while (x > 0f) {
                x -= notch
                lineTo(maxOf(0f, x), if (down) h else h - notch)
                down = !down
            }
            // Closes the left side at h - notch wherever the last tooth ended.
            lineTo(0f, h - notch)
            close()
        }
        p.color = 0xFFF3F1EA.toInt(); p.style = Paint.Style.FILL; c.drawPath(path, p)

        // ── Contenido en fuente mono ──
        p.textAlign = Paint.Align.CENTER
        p.typeface = Fonts.monoBold; p.textSize = 13f * d; p.color = 0xFF1D1D1B.toInt()
        var y = 26f * d
        // The business name is uppercased and cut to 24 characters.
        c.drawText(business.uppercase().take(24), w / 2, y, p)

        y += 16f * d; p.typeface = Fonts.mono; p.textSize = 11f * d; p.color = 0xFF6B6B66.toInt()
        c.drawText("- - - - - - - - - - - - - -", w / 2, y, p)

        p.textAlign = Paint.Align.LEFT
        val pad = 18f * d
        y += 24f * d; p.color = 0xFF1D1D1B.toInt(); p.textSize = 12f * d
        // A null pass switches the label to Ficha and skips the Clave row below.
        c.drawText(if (pass == null) "Ficha" else "Usuario", pad, y, p)
        p.typeface = Fonts.monoBold; p.textSize = 18f * d
        // Values start 70 dp to the right of the labels.
        c.drawText(user, pad + 70f * d, y, p)
        if (pass != null) {
            y += 22f * d; p.typeface = Fonts.mono; p.textSize = 12f * d
            c.drawText("Clave", pad, y, p)
            p.typeface = Fonts.monoBold; p.textSize = 18f * d
            c.drawText(pass, pad + 70f * d, y, p)
        }

        p.typeface = Fonts.mono; p.textSize = 12f * d; y += 22f * d
        // The middle-dot price suffix is added only when price is non-null.
        c.drawText("Plan  $plan${price?.let { " \u00b7 $it" } ?: ""}", pad, y, p)
        // Skipped when blank; otherwise the text is cut to 36 characters.
        if (validity.isNotBlank()) {
            y += 18f * d; p.color = 0xFF6B6B66.toInt(); p.textSize = 10.5f * d
            c.drawText(validity.take(36), pad, y, p)
        }

        // ── QR centrado, solo con DNS ──────
        if (dns.isNotBlank()) {
            val base = "http://$dns"
            // user and pass are percent-encoded by Uri.encode, and when pass is null the user
            // value is sent as the password as well.
            val url = "$base/login?username=${Uri.encode(user)}&password=${Uri.encode(pass ?: user)}"
            val qrSize = 78f * d
            // The QR is 78 dp square, centered horizontally and placed 12 dp below the last text
            // baseline.
            Qr.draw(c, url, (w - qrSize) / 2f, y + 12f * d, qrSize)
        }
    }
}
