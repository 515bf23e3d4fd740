/*
 * Turns a batch of vouchers into A4 PDF pages, and can also share, print or flatten the batch to
 * plain text. create gets a grid from layout, splits the vouchers into page-sized chunks, and
 * passes each chunk to drawPage. drawPage places every card in its cell and hands the card drawing
 * to VoucherDesigns. The finished document is written to a file in the app cache. print and share
 * only use a file that create has already written.
 */
package com.obnelor.hotspot.print

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import com.obnelor.hotspot.data.Voucher
import java.io.File

/**
 * Renderizado VECTORIAL de fichas a un PDF A4 desde Android, con clave + QR al lado.
 */
object VoucherPdf {

    /** A4 en puntos. */
    const val PAGE_W = 595
    const val PAGE_H = 842

    /**
     * Sizes are in PDF points: the outer page margin and the spacing between cards in both
     * directions.
     */
    private const val MARGIN = 18f
    private const val GAP = 6f

    /** Grilla de fichas por página (columnas, tamaño de ficha y fichas por página). */
    data class Layout(val cols: Int, val cardW: Float, val cardH: Float, val perPage: Int)

    fun layout(job: VoucherJob, cardsPerRow: Int): Layout {
        /**
         * The column count is clamped to the range 2 to 5, so a request of 1 gives 2 columns and 7
         * gives 5.
         */
        val cols = cardsPerRow.coerceIn(2, 5)
        /**
         * Example with 4 columns: (595 - 36 - 18) / 4 = 135.25 points per card.
         */
        val cardW = (PAGE_W - 2 * MARGIN - (cols - 1) * GAP) / cols
        val cardH = VoucherDesigns.height(job, cardW)
        /**
         * GAP is added because n rows have only n-1 gaps. With cardH 60 this gives (842 - 36 + 6)
         * / 66 = 12.3, so 12 rows. The minimum of one row keeps perPage above zero even when a
         * card is taller than the page.
         */
        val rows = ((PAGE_H - 2 * MARGIN + GAP) / (cardH + GAP)).toInt().coerceAtLeast(1)
        return Layout(cols, cardW, cardH, cols * rows)
    }

    /** Dibuja UNA página con el diseño elegido. */
    fun drawPage(c: Canvas, job: VoucherJob, pageVouchers: List<Voucher>, l: Layout) {
        c.drawColor(Color.WHITE)
        pageVouchers.forEachIndexed { i, v ->
            val col = i % l.cols
            val row = i / l.cols
            val x = MARGIN + col * (l.cardW + GAP)
            val y = MARGIN + row * (l.cardH + GAP)
            VoucherDesigns.draw(c, job, v, RectF(x, y, x + l.cardW, y + l.cardH))
        }
    }

    /** Genera el PDF en el cache y devuelve el archivo. */
    fun create(context: Context, job: VoucherJob, cardsPerRow: Int = 4): File {
        val lay = layout(job, cardsPerRow)
        val doc = PdfDocument()
        var pageNum = 1
        // An empty voucher list adds no pages before writeTo is called.
        job.vouchers.chunked(lay.perPage).forEach { chunk ->
            val info = PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNum++).create()
            val page = doc.startPage(info)
            drawPage(page.canvas, job, chunk, lay)
            doc.finishPage(page)
        }
        // Files in this folder older than 86,400,000 ms (24 hours) are removed before the new file
        // is written.
        val dir = File(context.cacheDir, "fichas").apply { mkdirs() }
        // limpiar PDFs viejos
        dir.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 86_400_000L }
            ?.forEach { it.delete() }
        // The file name comes from the batch code, so writing the same batch again replaces the
        // earlier file. A blank code falls back to "lote".
        val file = File(dir, "fichas-${job.batchCode.ifBlank { "lote" }}.pdf")
        // The document is closed in finally, so it is released even when writing fails.
        try { file.outputStream().use { doc.writeTo(it) } } finally { doc.close() }
        return file
    }

    /** Ficha en diseño clásico (recortable, con clave + QR). */
    internal fun drawClassic(c: Canvas, job: VoucherJob, v: Voucher, r: RectF) {
        val pad = 6f
        val border = Paint().apply { style = Paint.Style.STROKE; strokeWidth = 0.8f; color = Color.rgb(120, 120, 120) ; pathEffect = DashPathEffect(floatArrayOf(3f, 2f), 0f) }
        c.drawRoundRect(r, 6f, 6f, border)

        // A QR code is drawn only when it is enabled and a DNS name exists.
        val hasQr = job.includeQr && job.dns.isNotBlank()
        // Example with a 135.25 x 60 card: 60 - 12 = 48, and 135.25 * 0.42 = 56.8, so the QR is 48
        // points wide.
        val qrSize = if (hasQr) (r.height() - 2 * pad).coerceAtMost(r.width() * 0.42f) else 0f
        val textRight = r.right - pad - (if (hasQr) qrSize + 4f else 0f)
        val textW = textRight - (r.left + pad)

        val small = Paint().apply { isAntiAlias = true; textSize = 6.5f; color = Color.DKGRAY }
        val bold = Paint().apply { isAntiAlias = true; textSize = 7.5f; typeface = Typeface.DEFAULT_BOLD; color = Color.BLACK }
        val big = Paint().apply { isAntiAlias = true; typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD); color = Color.BLACK }

        var y = r.top + pad + 7f
        c.drawText(fit(ascii(job.business), bold, textW), r.left + pad, y, bold); y += 9f
        val plan = listOf(ascii(job.planName), job.priceText).filter { it.isNotBlank() }.joinToString("  ")
        c.drawText(fit(plan, small, textW), r.left + pad, y, small)

        // When the user name equals the password, one code is printed large, starting at 15 pt.
        // Otherwise two labelled lines are printed, starting at 10 pt.
        if (v.u == v.p) {
            big.textSize = fitSize(v.u, big, textW, 15f)
            y += big.textSize + 4f; c.drawText(v.u, r.left + pad, y, big)
        } else {
            big.textSize = fitSize("U: ${v.u}", big, textW, 10f)
            y += big.textSize + 3f; c.drawText("U: ${v.u}", r.left + pad, y, big)
            y += big.textSize + 2f; c.drawText("C: ${v.p}", r.left + pad, y, big)
        }
        y += 9f
        if (job.detailText.isNotBlank()) { c.drawText(fit(job.detailText, small, textW), r.left + pad, y, small); y += 8f }
        // The DNS line is drawn only if its baseline is still inside the card's padding.
        if (job.dns.isNotBlank() && y < r.bottom - pad) {
            c.drawText(fit("Entre a: ${job.dns}", small, textW), r.left + pad, y.coerceAtMost(r.bottom - pad), small)
        }

        if (hasQr) {
            // If loginUrl returns null, no QR is drawn, but its width stays reserved and the text
            // column keeps its narrower width.
            job.loginUrl(v)?.let { url ->
                val qx = r.right - pad - qrSize
                val qy = r.top + (r.height() - qrSize) / 2f
                Qr.draw(c, url, qx, qy, qrSize)
            }
        }
    }

    /**
     * Characters are dropped from the end until the text plus ".." fits. If nothing fits, only
     * ".." is returned.
     */
    internal fun fit(text: String, p: Paint, maxW: Float): String {
        if (p.measureText(text) <= maxW) return text
        var t = text
        while (t.isNotEmpty() && p.measureText("$t..") > maxW) t = t.dropLast(1)
        return "$t.."
    }

    /**
     * The size drops in steps of 0.5 and stops at 6, even if the text is still too wide. The paint
     * keeps the returned size.
     */
    internal fun fitSize(text: String, p: Paint, maxW: Float, start: Float): Float {
        var s = start; p.textSize = s
        while (s > 6f && p.measureText(text) > maxW) { s -= 0.5f; p.textSize = s }
        return s
    }

    /** Comparte el PDF con el selector del sistema. */
    fun share(context: Context, file: File) {
        // The read-permission flag lets the chosen app open the URI from FileShareProvider.
        val uri = FileShareProvider.uriFor(context, file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, "Compartir fichas"))
    }

    /** Imprime el PDF con el servicio de impresión del sistema, en A4. */
    fun print(context: Context, file: File, jobName: String) {
        val pm = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        pm.print(jobName, object : PrintDocumentAdapter() {
            override fun onLayout(old: PrintAttributes?, new: PrintAttributes?, cancel: android.os.CancellationSignal?, cb: LayoutResultCallback, extras: Bundle?) {
                // Passing true to onLayoutFinished reports that the content changed. The page
                // count is not set.
                if (cancel?.isCanceled == true) { cb.onLayoutCancelled(); return }
                val info = PrintDocumentInfo.Builder(file.name)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build()
                cb.onLayoutFinished(info, true)
            }
            override fun onWrite(pages: Array<out PageRange>?, dest: ParcelFileDescriptor, cancel: android.os.CancellationSignal?, cb: WriteResultCallback) {
                try {
                    // The whole file is copied and ALL_PAGES is reported, whatever page ranges
                    // were requested. Any exception is passed to onWriteFailed.
                    file.inputStream().use { input -> dest.fileDescriptor.let { fd ->
                        java.io.FileOutputStream(fd).use { input.copyTo(it) }
                    } }
                    cb.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                } catch (e: Exception) { cb.onWriteFailed(e.message) }
            }
        }, PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build())
    }

    /** Texto plano del lote. */
    fun asText(job: VoucherJob): String {
        val sb = StringBuilder()
        // trim only removes spaces at the two ends, for example when the price is blank.
        sb.append("${job.business} - ${job.planName} ${job.priceText}".trim()).append('\n')
        if (job.detailText.isNotBlank()) sb.append(job.detailText).append('\n')
        if (job.dns.isNotBlank()) sb.append("Conéctese al WiFi y entre a ${job.dns}").append('\n')
        sb.append('\n')
        // Each voucher gets one line: a single code when the user name equals the password, and a
        // labelled pair otherwise.
        job.vouchers.forEach { v ->
            sb.append(if (v.u == v.p) v.u else "Usuario ${v.u}  Clave ${v.p}").append('\n')
        }
        return sb.toString()
    }
}
