/*
 * Shows a live preview of the printable voucher sheet and lets the user change its model, color,
 * cards per row and QR option. Each choice is written back to session.print through copy() and
 * followed by render(), which rebuilds the whole screen from the stored settings. Both previews
 * draw one sample job: cardBitmap renders single cards and pageBitmap a full A4 sheet, each sized
 * by VoucherPdf.layout with the current cards per row.
 */
package com.obnelor.hotspot.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import com.obnelor.hotspot.data.PrintSettings
import com.obnelor.hotspot.data.Voucher
import com.obnelor.hotspot.print.VoucherDesigns
import com.obnelor.hotspot.print.VoucherJob
import com.obnelor.hotspot.print.VoucherPdf

/** Elegir modelo, color, fichas por fila y QR de la hoja PDF, con vista previa dibujada por VoucherPdf. */
class VoucherDesignActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupBar("Diseño de fichas", "Hoja PDF para imprimir o compartir")
        render()
    }

    /** Trabajo de ejemplo con el negocio y la moneda de la cuenta, o valores de muestra si faltan. */
    private fun sampleJob(): VoucherJob {
        // The sample job carries the stored QR, design and color; the business name falls back
        // when the account is missing or its name is blank, the currency only when it is null.
        val p: PrintSettings = session.print
        val acc = session.account
        return VoucherJob(
            acc?.businessName?.takeIf { it.isNotBlank() } ?: "Wifi Los Pinos",
            "1 Dia", "2", acc?.currency ?: "$",
            86400L, 0L, 0L, "login.wifi.net", "L0925A",
            listOf(Voucher("k7m2p9", "k7m2p9"), Voucher("h4tq8x", "r9a3fz")),
            p.includeQr,
            design = p.design, color = p.color)
    }

    /** Una ficha a 4 px por punto, sobre un margen gris. */
    private fun cardBitmap(job: VoucherJob, v: Voucher): Bitmap {
        // Layout sizes are in points; the bitmap adds 8 pt of margin and multiplies by 4, so a
        // card 100 pt wide becomes (100 + 8) × 4 = 432 px.
        val layout = VoucherPdf.layout(job, session.print.cardsPerRow)
        val pad = 8f
        val pt = 4f
        val bmp = Bitmap.createBitmap(((layout.cardW + pad) * pt).toInt(), ((layout.cardH + pad) * pt).toInt(),
            Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.rgb(236, 238, 241))
        // Scaling first lets VoucherDesigns draw in points, and the rect is inset 4 pt on each
        // side so the gray border shows all round.
        c.scale(pt, pt)
        VoucherDesigns.draw(c, job, v, RectF(pad / 2, pad / 2, layout.cardW + pad / 2, layout.cardH + pad / 2))
        return bmp
    }

    /** Hoja A4 completa escalada a 1,4 px por punto. */
    private fun pageBitmap(job: VoucherJob): Bitmap {
        val layout = VoucherPdf.layout(job, session.print.cardsPerRow)
        // 833 × 1178 px at 1.4 px per point is 595 × about 841 pt, the A4 size in points.
        val bmp = Bitmap.createBitmap(833, 1178, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.scale(1.4f, 1.4f)
        // Llena la hoja repitiendo las fichas de ejemplo; las impares llevan el usuario invertido
        val sheet = List(layout.perPage) { i ->
            val v = job.vouchers[i % job.vouchers.size]
            // With two sample vouchers, index 0 uses the first as is and index 1 uses the second
            // rebuilt from its u reversed, so neighboring cards differ.
            if (i % 2 == 0) v else Voucher(v.u.reversed(), v.u.reversed())
        }
        VoucherPdf.drawPage(c, job, sheet, layout)
        return bmp
    }

    private fun render() {
        // Called again after every change, so each pass rebuilds all sections from the current
        // session.print.
        val page = newScrollBody()
        val p = session.print
        val job = sampleJob()

        page.sectionHeader("Vista previa")
        // Cada ficha de ejemplo con el diseño elegido
        page.card {
            for (v in job.vouchers) {
                add(ImageView(context).apply {
                    setImageBitmap(cardBitmap(job, v))
                    adjustViewBounds = true
                    contentDescription = "Ficha de ejemplo con el diseño ${VoucherDesigns.design(p.design).name}"
                }, LinearLayout.LayoutParams(-1, -2)).margins(bottom = 8)
            }
            // Uses the same cards-per-row value as the bitmaps, so the count shown matches the
            // drawn sheet.
            val per = VoucherPdf.layout(job, p.cardsPerRow).perPage
            muted("$per fichas por hoja A4 · ${p.cardsPerRow} por fila" + if (job.includeQr) " · con QR" else "", 12.5f)
        }.margins(bottom = 14)

        page.sectionHeader("Modelo")
        page.group {
            for (d in VoucherDesigns.designs) {
                radioRow(d.name, d.description, null, d.key == p.design) {
                    // copy() keeps the other print settings; render() then redraws the previews
                    // with the new design.
                    session.print = session.print.copy(design = d.key); render()
                }
            }
        }.margins(bottom = 14)

        page.sectionHeader("Color")
        val swatches = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        for (pal in VoucherDesigns.palettes) {
            val sel = pal.key == p.color
            swatches.addView(View(this).apply {
                // Outline palettes show white with a black ring that turns primary and thickens
                // from 2 to 3 dp when selected; filled swatches get a ring only when selected.
                background = if (pal.outline)
                    rounded(context, color = Color.WHITE, radius = 22, stroke = if (sel) C.primary else Color.BLACK, strokeDp = if (sel) 3 else 2)
                else
                    rounded(context, color = pal.main, radius = 22, stroke = if (sel) C.text else null, strokeDp = if (sel) 3 else 1)
                contentDescription = "Color ${pal.name}" + if (sel) " (elegido)" else ""
                isClickable = true
                setOnClickListener { session.print = session.print.copy(color = pal.key); render() }
            }, LinearLayout.LayoutParams(dp(40), dp(40)).apply { marginEnd = dp(10); topMargin = dp(4) })
        }
        page.add(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(swatches)
        })
        page.muted(
            if (p.color == "bn") "Blanco y negro: sin rellenos, ahorra tinta y sale bien en fotocopia."
            else "Elegido: ${VoucherDesigns.palette(p.color).name}. El último círculo es blanco y negro.", 12.5f)
            .margins(6, 14, 4)

        page.card {
            title("Hoja")
            label("Fichas por fila", 14f, bold = true).margins(bottom = 6)
            // Chip keys are only "3" to "5", so toInt() always parses, and the current value
            // preselects one.
            chips(listOf("3" to "3 (grandes)", "4" to "4", "5" to "5 (pequeñas)"), p.cardsPerRow.toString()) {
                session.print = session.print.copy(cardsPerRow = it.toInt()); render()
            }
            switchRow("Incluir código QR", "El cliente lo escanea y entra directo (requiere DNS del hotspot)", p.includeQr) {
                session.print = session.print.copy(includeQr = it); render()
            }
        }.margins(bottom = 14)

        page.sectionHeader("Hoja completa")
        page.add(ImageView(this).apply {
            setImageBitmap(pageBitmap(job))
            adjustViewBounds = true
            background = rounded(context, color = Color.WHITE, radius = 6)
            contentDescription = "Hoja A4 de ejemplo"
        }, LinearLayout.LayoutParams(-1, -2))

        page.space(24)
    }
}
