/*
 * Draws printable voucher layouts onto an Android Canvas inside a given rectangle. The layout
 * comes from the job's design key and the colours from its palette key. Callers should get the
 * rectangle's height from height(job, w) for the same job before calling draw, because each layout
 * places its content as fractions of that width-derived height. Every layout scales its
 * measurements by s = width / 135, so a 135-wide rectangle uses the literal numbers unchanged.
 * Shared helpers create a new Paint per call, fit text through VoucherPdf, and draw the code and
 * the QR; "clasica" is handed to VoucherPdf.drawClassic.
 */
package com.obnelor.hotspot.print

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import com.obnelor.hotspot.data.Voucher

/**
 * Diseños de comprobante. Cada uno se dibuja sobre un área rectangular y su
 * alto sale de `height(job, w)` según el ancho.
 *
 * Todos comparten cuerpo: negocio y precio, nombre del plan, código (o
 * usuario y clave), código QR opcional y «Entre a» con la red. Solo cambia
 * el envoltorio.
 */
object VoucherDesigns {

    /**
     * key is what design(), height() and draw() match on; name and description are only carried
     * along as display text.
     */
    data class Design(val key: String, val name: String, val description: String)

    /**
     * The first entry, "tarjeta", is the fallback that design() returns for any unknown key.
     */
    val designs = listOf(
        Design("tarjeta", "Tarjeta", "Franja de color con su negocio y el precio"),
        Design("ticket", "Ticket", "Talón de color con el precio, como una entrada"),
        Design("moderna", "Moderna", "Código grande en un recuadro y precio en etiqueta"),
        Design("wifi", "WiFi", "Ícono de WiFi y casillas de usuario y clave"),
        Design("minimal", "Minimal", "Limpia, solo una línea de color"),
        Design("clasica", "Clásica", "Recortable con borde punteado, la de siempre"),
    )

    /**
     * Because unknown keys resolve to "tarjeta" here, height() and draw() pick the same layout for
     * a job even when its key is unrecognised.
     */
    fun design(key: String) = designs.firstOrNull { it.key == key } ?: designs.first()

    // -- paletas --

    data class Palette(
        val key: String,
        val name: String,
        val main: Int,
        /** Fondo claro de la misma tinta, para cuadros sobre blanco. */
        val soft: Int,
        /** Paleta «Blanco y negro»: sin color. Las partes que en las demás
         *  se pintan cambian a negro con borde; los negros de verdad se
         *  conservan. */
        val outline: Boolean = false,
    )

    /**
     * The first entry, "azul", is the fallback for unknown keys; only "bn" sets outline, and its
     * soft colour is plain white.
     */
    val palettes = listOf(
        Palette("azul", "Azul", 0xFF1D4ED8.toInt(), 0xFFE8EEFC.toInt()),
        Palette("cian", "Cian", 0xFF0E7490.toInt(), 0xFFE0F2F5.toInt()),
        Palette("verde", "Verde", 0xFF15803D.toInt(), 0xFFE5F4EA.toInt()),
        Palette("rojo", "Rojo", 0xFFC81E1E.toInt(), 0xFFFBE7E7.toInt()),
        Palette("naranja", "Naranja", 0xFFC2410C.toInt(), 0xFFFCEDE4.toInt()),
        Palette("morado", "Morado", 0xFF6D28D9.toInt(), 0xFFF0E9FC.toInt()),
        Palette("rosado", "Rosado", 0xFFBE185D.toInt(), 0xFFFBE7F0.toInt()),
        Palette("negro", "Negro", 0xFF111827.toInt(), 0xFFEEEFF1.toInt()),
        Palette("bn", "Blanco y negro", Color.BLACK, Color.WHITE, outline = true),
    )

    /**
     * Returns "azul" when no palette has the given key.
     */
    fun palette(key: String) = palettes.firstOrNull { it.key == key } ?: palettes.first()

    /**
     * A QR needs both includeQr and a non-blank dns, so a blank dns turns off the QR and also
     * selects the shorter heights below.
     */
    private fun hasQr(job: VoucherJob) = job.includeQr && job.dns.isNotBlank()

    // -- tamaño --

    fun height(job: VoucherJob, w: Float): Float {
        // Uses the same hasQr test as the layouts, so the reserved height matches whether a QR is
        // drawn.
        val qr = hasQr(job)
        // Heights are fractions of the width. For example, w = 200 gives 148 for "tarjeta" with a
        // QR. "minimal" reaches the else branch, using 0.64 or 0.50.
        return when (design(job.design).key) {
            "tarjeta" -> w * (if (qr) 0.74f else 0.60f)
            "ticket" -> w * (if (qr) 0.62f else 0.52f)
            "moderna" -> w * (if (qr) 0.76f else 0.62f)
            "wifi" -> w * (if (qr) 0.80f else 0.70f)
            // Sin QR, la clásica tiene un alto fijo en puntos.
            "clasica" -> if (qr) w * 0.62f + 8f else 78f
            else -> w * (if (qr) 0.64f else 0.50f)
        }
    }

    // -- dibujo --

    fun draw(c: Canvas, job: VoucherJob, v: Voucher, r: RectF) {
        // "minimal" reaches the else branch here; unknown keys were already mapped to "tarjeta" by
        // design().
        when (design(job.design).key) {
            "tarjeta" -> card(c, job, v, r)
            "ticket" -> ticket(c, job, v, r)
            "wifi" -> wifi(c, job, v, r)
            "clasica" -> VoucherPdf.drawClassic(c, job, v, r)
            "moderna" -> modern(c, job, v, r)
            else -> minimal(c, job, v, r)
        }
    }

    // -- bloques comunes --

    private val MUTED = Color.rgb(85, 85, 85)
    /**
     * Light grey is used for card borders in colour palettes; MUTED is the grey for secondary
     * text.
     */
    private val LINE = Color.rgb(190, 190, 190)

    /**
     * Each call returns a new Paint, so a caller can change its textSize without affecting other
     * text. mono wins over bold and is always bold monospace.
     */
    private fun paint(size: Float, color: Int, bold: Boolean = false, mono: Boolean = false) =
        Paint().apply {
            isAntiAlias = true
            textSize = size
            this.color = color
            typeface = when {
                mono -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                bold -> Typeface.DEFAULT_BOLD
                else -> Typeface.DEFAULT
            }
        }

    private fun fill(color: Int) = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        this.color = color
    }

    private fun stroke(color: Int, w: Float) = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = w
        this.color = color
    }

    /**
     * x is the left edge and y the baseline; the string is shortened by VoucherPdf.fit to at most
     * maxW before drawing.
     */
    private fun text(c: Canvas, t: String, x: Float, y: Float, p: Paint, maxW: Float) {
        c.drawText(VoucherPdf.fit(t, p, maxW), x, y, p)
    }

    /**
     * The text is not shortened, so callers reserve its measured width when sizing neighbouring
     * text, as card() does with priceW.
     */
    private fun textRight(c: Canvas, t: String, right: Float, y: Float, p: Paint) {
        c.drawText(t, right - p.measureText(t), y, p)
    }

    /** Dibuja el código (o usuario y clave en dos líneas); devuelve la Y de abajo usada. */
    private fun code(c: Canvas, v: Voucher, x: Float, y: Float, maxW: Float, start: Float, color: Int): Float {
        // start is the largest text size allowed for a single code.
        val p = paint(start, color, mono = true)
        // When user and password are equal, one code line is drawn, fitted down from start, and
        // its baseline is returned.
        return if (v.u == v.p) {
            p.textSize = VoucherPdf.fitSize(v.u, p, maxW, start)
            c.drawText(v.u, x, y + p.textSize, p)
            y + p.textSize
        } else {
            // Both lines use the smaller of their two fitted sizes, capped at 0.66 × start, so
            // they match. With start 15 the cap is 9.9.
            p.textSize = minOf(
                VoucherPdf.fitSize("U: ${v.u}", p, maxW, start * 0.66f),
                VoucherPdf.fitSize("C: ${v.p}", p, maxW, start * 0.66f),
            )
            c.drawText("U: ${v.u}", x, y + p.textSize, p)
            c.drawText("C: ${v.p}", x, y + p.textSize * 2.15f, p)
            // Returns the second baseline, 2.15 × size below y. Callers add their own gap after
            // it.
            y + p.textSize * 2.15f
        }
    }

    private fun qr(c: Canvas, job: VoucherJob, v: Voucher, left: Float, top: Float, size: Float) {
        // With no login URL nothing is drawn, and the reserved QR area stays blank.
        val url = job.loginUrl(v) ?: return
        Qr.draw(c, url, left, top, size)
    }

    /**
     * Pinta una superficie en el color de marca. En blanco y negro es un
     * recuadro con borde fino en vez de un fondo oscuro.
     */
    private fun band(c: Canvas, pal: Palette, rect: RectF, rx: Float) {
        // Used for the price tag in modern(); in black and white it becomes a thin black border
        // instead of a dark fill.
        if (pal.outline) {
            c.drawRoundRect(rect, rx, rx, stroke(Color.BLACK, 0.9f))
        } else {
            c.drawRoundRect(rect, rx, rx, fill(pal.main))
        }
    }

    /** Color para imprimir ENCIMA de [band]: blanco sobre la tinta, negro en
     *  blanco y negro. */
    private fun onBand(pal: Palette): Int = if (pal.outline) Color.BLACK else Color.WHITE

    /** Texto de detalles con los separadores « | » cambiados por « · ». */
    private fun details(job: VoucherJob): String = job.detailText.replace(" | ", " · ")

    // -- diseños --

    /** Tarjeta: franja de color arriba con negocio y precio. */
    private fun card(c: Canvas, job: VoucherJob, v: Voucher, r: RectF) {
        val pal = palette(job.color)
        // For example, a rectangle 270 wide gives s = 2, doubling every measurement below.
        val s = r.width() / 135f
        val rad = 6f * s
        // A white fill goes under the border so the card prints on white; the border is black only
        // for the outline palette.
        c.drawRoundRect(r, rad, rad, fill(Color.WHITE))
        c.drawRoundRect(r, rad, rad, stroke(if (pal.outline) Color.BLACK else LINE, 0.7f))

        // bandH is the height of the top strip that holds the business name and the price.
        val bandH = 19f * s
        val band = RectF(r.left, r.top, r.right, r.top + bandH)
        if (pal.outline) {
            // En B/N la franja no se rellena: la cortamos con una línea.
            c.drawLine(r.left, band.bottom, r.right, band.bottom, stroke(Color.BLACK, 0.8f))
        } else {
            // Clipping to the strip and then filling the whole rounded card gives rounded top
            // corners and a straight bottom edge to the strip.
            c.save()
            c.clipRect(band)
            c.drawRoundRect(r, rad, rad, fill(pal.main))
            c.restore()
        }

        val price = job.priceText
        val priceSize = 10f * s
        val priceP = paint(priceSize, onBand(pal), bold = true)
        // The price width plus a 4s gap is taken from the business name's width, so the name is
        // shortened before it reaches the price.
        val priceW = if (price.isBlank()) 0f else priceP.measureText(price) + 4f * s
        // A blank business name is shown as "WiFi"; the baseline sits one corner radius above the
        // bottom of the strip.
        text(c, job.business.ifBlank { "WiFi" }, r.left + rad, band.bottom - rad, paint(7.6f * s, onBand(pal), bold = true),
            r.width() - 2 * rad - priceW)
        if (price.isNotBlank()) {
            textRight(c, price, r.right - rad, band.bottom - 5.5f * s, priceP)
        }

        val qr = hasQr(job)
        // The QR side is the smaller of the free height under the strip and 40% of the width. At
        // width 135 with a QR, 99.9 − 19 − 12 = 68.9 against 54, so the side is 54.
        val qrSize = if (qr) minOf(r.height() - bandH - 2 * rad, r.width() * 0.40f) else 0f
        val textW = r.width() - 2 * rad - (if (qr) qrSize + 5f * s else 0f)
        var y = band.bottom + rad + 5f * s
        c.drawText("CÓDIGO", r.left + rad, y, paint(5.4f * s, if (pal.outline) Color.BLACK else pal.main, bold = true))
        // code() returns its last baseline; the 10s gap leaves room for the plan name's ascent.
        y = code(c, v, r.left + rad, y + 1f * s, textW, 15f * s, Color.BLACK) + 10f * s
        text(c, job.planName, r.left + rad, y, paint(6.6f * s, Color.BLACK, bold = true), textW)
        y += 7.5f * s
        if (details(job).isNotBlank()) {
            text(c, details(job), r.left + rad, y, paint(5.6f * s, MUTED), textW)
            y += 7f * s
        }
        // The address is drawn only while y is above the bottom minus 3s, and its baseline is
        // clamped to one radius above the bottom.
        if (job.dns.isNotBlank() && y < r.bottom - 3 * s) {
            text(c, "Entre a: ${job.dns}", r.left + rad, minOf(y, r.bottom - rad), paint(5.4f * s, MUTED), textW)
        }
        if (qr) {
            // The QR sits at the right edge, centred vertically in the space below the strip.
            qr(c, job, v, r.right - rad - qrSize, band.bottom + (r.height() - bandH - qrSize) / 2f, qrSize)
        }
    }

    /** Ticket: franja de color a la izquierda con el precio, como talón. */
    private fun ticket(c: Canvas, job: VoucherJob, v: Voucher, r: RectF) {
        val pal = palette(job.color)
        val s = r.width() / 135f
        val rad = 5f * s
        // The stub takes 27% of the width; everything in the body is placed to its right.
        val stubW = r.width() * 0.27f
        c.drawRoundRect(r, rad, rad, fill(Color.WHITE))
        c.drawRoundRect(r, rad, rad, stroke(if (pal.outline) Color.BLACK else LINE, 0.7f))
        val stub = RectF(r.left, r.top, r.left + stubW, r.bottom)
        // In black and white the stub is left unfilled, and only the dashed line marks it off.
        if (!pal.outline) {
            c.save()
            c.clipRect(stub)
            c.drawRoundRect(r, rad, rad, fill(pal.main))
            c.restore()
        }
        // Línea punteada de corte entre el talón y el cuerpo.
        val cut = stroke(if (pal.outline) Color.BLACK else Color.WHITE, 0.8f)
        // Dashes and gaps are each 2s long; the line stops 4s short of the top and bottom edges.
        cut.pathEffect = DashPathEffect(floatArrayOf(2f * s, 2f * s), 0f)
        c.drawLine(r.left + stubW, r.top + 4f * s, r.left + stubW, r.bottom - 4f * s, cut)
        // Hendiduras sobre la línea.
        c.drawCircle(r.left + stubW, r.top, 3.2f * s, fill(Color.WHITE))
        c.drawCircle(r.left + stubW, r.bottom, 3.2f * s, fill(Color.WHITE))

        // En el talón: precio grande, y debajo el nombre del plan.
        val price = job.priceText.ifBlank { "WiFi" }
        val pp = paint(14f * s, onBand(pal), bold = true)
        // The price is shrunk from 14s until it fits the stub width minus 6s, then centred
        // horizontally.
        pp.textSize = VoucherPdf.fitSize(price, pp, stubW - 6f * s, 14f * s)
        val cx = stub.centerX()
        // The baseline sits just below the stub's centre, offset by a tenth of the final text
        // size.
        val priceY = stub.centerY() + pp.textSize * 0.1f
        c.drawText(price, cx - pp.measureText(price) / 2f, priceY, pp)
        val plan = paint(5.8f * s, onBand(pal), bold = true)
        // The plan name is shortened to the stub width minus one radius and centred 9s below the
        // price baseline.
        val ptxt = VoucherPdf.fit(job.planName, plan, stubW - rad)
        c.drawText(ptxt, cx - plan.measureText(ptxt) / 2f, priceY + 9f * s, plan)

        // Cuerpo a la derecha.
        val left = r.left + stubW + rad + 1f * s
        val qr = hasQr(job)
        // The QR side is capped at 45% of the body width to the right of the stub.
        val qrSize = if (qr) minOf(r.height() - 2 * rad, (r.right - left) * 0.45f) else 0f
        val textW = r.right - left - rad - (if (qr) qrSize + 4f * s else 0f)
        var y = r.top + rad + 6f * s
        val nameP = paint(7f * s, if (pal.outline) Color.BLACK else pal.main, bold = true)
        val businessName = job.business.ifBlank { "WiFi" }
        // The fitted size is never below rad (5s); text() then shortens the name if it still
        // overflows at that size.
        nameP.textSize = maxOf(rad, VoucherPdf.fitSize(businessName, nameP, textW, 7f * s))
        text(c, businessName, left, y, nameP, textW)
        y = code(c, v, left, y + 2f * s, textW, 14f * s, Color.BLACK) + 7.5f * s
        if (details(job).isNotBlank()) {
            text(c, details(job), left, y, paint(5.4f * s, MUTED, false), textW)
            y += 6.8f * s
        }
        // The address is shown only while y is above the bottom minus 2s.
        if (job.dns.isNotBlank() && y < r.bottom - 2 * s) {
            text(c, job.dns, left, minOf(y, r.bottom - rad), paint(5.2f * s, MUTED, false), textW)
        }
        if (qr) {
            qr(c, job, v, r.right - rad - qrSize, r.top + (r.height() - qrSize) / 2f, qrSize)
        }
    }

    /** Moderna: etiqueta de precio arriba a la derecha y código en caja de color. */
    private fun modern(c: Canvas, job: VoucherJob, v: Voucher, r: RectF) {
        val pal = palette(job.color)
        val s = r.width() / 135f
        val rad = 9f * s
        c.drawRoundRect(r, rad, rad, fill(Color.WHITE))
        // In colour palettes the border is drawn in the main colour, thicker than in the other
        // layouts.
        c.drawRoundRect(r, rad, rad, stroke(if (pal.outline) Color.BLACK else pal.main, 1.1f))

        val pad = 7f * s
        // Etiqueta de precio arriba a la derecha; el negocio a la izquierda.
        val price = job.priceText
        // rightEdge starts at the padding and moves left of the price tag once one is drawn, so
        // the business name ends before it.
        var rightEdge = r.right - pad
        if (price.isNotBlank()) {
            val priceP = paint(7.6f * s, onBand(pal), bold = true)
            val bw = priceP.measureText(price) + 9f * s
            // The tag is 12s tall, starting 1s above the padding, and as wide as the price plus
            // 9s.
            val tag = RectF(rightEdge - bw, r.top + pad - 1f * s, rightEdge, r.top + pad + 11f * s)
            band(c, pal, tag, 6f * s)
            c.drawText(price, tag.left + 4.5f * s, tag.bottom - 3.4f * s, priceP)
            rightEdge = tag.left - 4f * s
        }
        text(
            c, job.business.ifBlank { "WiFi" }, r.left + pad, r.top + pad + 8f * s,
            paint(7.8f * s, if (pal.outline) Color.BLACK else pal.main, bold = true), rightEdge - r.left - pad,
        )

        // Bajo la primera línea: el recuadro del código.
        val qr = hasQr(job)
        // The code block starts 16s below the top padding; the QR height is measured from this
        // point down.
        val codeTop = r.top + pad + 16f * s
        val qrSize = if (qr) minOf(r.bottom - pad - codeTop, r.width() * 0.36f) else 0f
        val textW = r.width() - 2 * pad - (if (qr) qrSize + 5f * s else 0f)
        c.drawText("Su código", r.left + pad, codeTop + 4f * s, paint(5.2f * s, MUTED))
        val boxTop = codeTop + pad
        // The box is 22s tall for one code line and 30s for two. It is a fixed size, so the value
        // returned by code() below is ignored.
        val box = RectF(r.left + pad, boxTop, r.left + pad + textW, boxTop + (if (v.u == v.p) 22f else 30f) * s)
        if (pal.outline) {
            // In black and white the code box is a dashed outline; otherwise it is filled with the
            // palette's soft tint.
            c.drawRoundRect(box, 5f * s, 5f * s, stroke(Color.BLACK, 0.8f).apply {
                pathEffect = DashPathEffect(floatArrayOf(2.5f * s, 1.8f * s), 0f)
            })
        } else {
            c.drawRoundRect(box, 5f * s, 5f * s, fill(pal.soft))
        }
        code(c, v, box.left + 5f * s, box.top + 2.5f * s, box.width() - 10f * s, 15f * s, Color.BLACK)

        val footY = box.bottom + 8.5f * s
        // Plan name and details are joined with " · ", and blank parts are dropped first.
        val footBits = listOf(job.planName, details(job)).filter { it.isNotBlank() }.joinToString(" · ")
        text(c, footBits, r.left + pad, footY, paint(5.8f * s, Color.BLACK, bold = true), textW)
        val dnsY = footY + pad
        if (job.dns.isNotBlank() && dnsY < r.bottom - 2 * s) {
            text(c, "Entre a: ${job.dns}", r.left + pad, minOf(dnsY, r.bottom - pad + 2 * s), paint(5.2f * s, MUTED), textW)
        }
        if (qr) {
            // The QR is centred in the space from codeTop to the bottom padding, then moved down
            // 2s.
            qr(c, job, v, r.right - pad - qrSize, codeTop + (r.bottom - pad - codeTop - qrSize) / 2f + 2f * s, qrSize)
        }
    }

    /** WiFi: ícono de señal y caja de usuario (y clave, si se separaron). */
    private fun wifi(c: Canvas, job: VoucherJob, v: Voucher, r: RectF) {
        val pal = palette(job.color)
        val s = r.width() / 135f
        val rad = 7f * s
        c.drawRoundRect(r, rad, rad, fill(Color.WHITE))
        c.drawRoundRect(r, rad, rad, stroke(if (pal.outline) Color.BLACK else LINE, 0.7f))

        val pad = 6.5f * s
        val tintColor = if (pal.outline) Color.BLACK else pal.main
        // Ícono de señal: puntito más tres arcos.
        val cx = r.left + pad + 7f * s
        // The signal icon's centre is set 7s right of and 11s below the padded corner.
        val cy = r.top + pad + 11f * s
        val arc = stroke(tintColor, 1.6f * s)
        arc.strokeCap = Paint.Cap.ROUND
        for (i in 1..3) {
            val d = 3.2f * s * i
            // Canvas angles run clockwise from three o'clock, so 225° to 315° is the upper
            // quarter. The radii are 3.2s, 6.4s and 9.6s.
            c.drawArc(RectF(cx - d, cy - d, cx + d, cy + d), 225f, 90f, false, arc)
        }
        c.drawCircle(cx, cy, 1.3f * s, fill(tintColor))

        // Precio a la derecha, negocio junto al ícono.
        val price = job.priceText
        val priceP = paint(10f * s, tintColor, bold = true)
        if (price.isNotBlank()) {
            textRight(c, price, r.right - pad, r.top + pad + 9f * s, priceP)
        }
        // Reserves the price width plus 4s, so the business name and plan name stop before the
        // price.
        val priceW = if (price.isBlank()) 0f else priceP.measureText(price) + 4f * s
        val nameX = cx + 9f * s
        val nameW = r.right - pad - priceW - nameX
        text(c, job.business.ifBlank { "WiFi" }, nameX, r.top + pad + pad, paint(7.2f * s, Color.BLACK, bold = true), nameW)
        text(c, job.planName, nameX, r.top + pad + 13.5f * s, paint(5.6f * s, MUTED), nameW)

        // Caja/cajas de usuario debajo.
        val qr = hasQr(job)
        val boxTop = r.top + pad + 19f * s
        val qrSize = if (qr) minOf(r.bottom - pad - boxTop, r.width() * 0.38f) else 0f
        val boxW = r.width() - 2 * pad - (if (qr) qrSize + 5f * s else 0f)
        // Equal user and password give one "CÓDIGO" box; otherwise there are two boxes, one
        // labelled user and one labelled password.
        val shown = if (v.u == v.p) listOf("CÓDIGO" to v.u) else listOf("USUARIO" to v.u, "CLAVE" to v.p)
        var boxY = boxTop
        // One box is 19s tall and two are 14s each, so both cases fit under the same boxTop.
        val boxH = (if (shown.size == 1) 19f else 14f) * s
        for ((label, value) in shown) {
            c.drawText(label, r.left + pad, boxY + 4.2f * s, paint(4.8f * s, tintColor, bold = true))
            val row = RectF(r.left + pad, boxY + 6f * s, r.left + pad + boxW, boxY + 6f * s + boxH)
            c.drawRoundRect(row, 3.5f * s, 3.5f * s, stroke(if (pal.outline) Color.BLACK else LINE, 0.8f))
            val vp = paint((if (shown.size == 1) 13f else 9.5f) * s, Color.BLACK, mono = true)
            // The value is fitted to the row width minus 8s, starting from 13s or 9.5s.
            vp.textSize = VoucherPdf.fitSize(value, vp, row.width() - 8f * s, vp.textSize)
            // Adding 0.36 × text size to the row's centre roughly centres the glyphs vertically.
            c.drawText(value, row.left + 4f * s, row.centerY() + vp.textSize * 0.36f, vp)
            // The next label starts 2s below this row; its own label then takes 6s before its box.
            boxY = row.bottom + 2f * s
        }
        var footY = boxY + 6f * s
        // Details and address are skipped if they would start too close to the bottom edge.
        if (details(job).isNotBlank() && footY < r.bottom - 2 * s) {
            text(c, details(job), r.left + pad, footY, paint(5.3f * s, MUTED), boxW)
            footY += 6.5f * s
        }
        if (job.dns.isNotBlank() && footY < r.bottom - s) {
            text(c, job.dns, r.left + pad, minOf(footY, r.bottom - 3 * s), paint(5.1f * s, MUTED), boxW)
        }
        if (qr) {
            qr(c, job, v, r.right - pad - qrSize, boxTop + (r.bottom - pad - boxTop - qrSize) / 2f, qrSize)
        }
    }

    /** Minimal: mucha luz, una línea de color arriba y el código protagonista. */
    private fun minimal(c: Canvas, job: VoucherJob, v: Voucher, r: RectF) {
        val pal = palette(job.color)
        val s = r.width() / 135f
        // This layout uses square corners: plain rectangles with no radius.
        c.drawRect(r, fill(Color.WHITE))
        c.drawRect(r, stroke(if (pal.outline) Color.BLACK else LINE, 0.6f))
        // A solid strip 2.4s tall across the top, black in the outline palette.
        c.drawRect(RectF(r.left, r.top, r.right, r.top + 2.4f * s), fill(if (pal.outline) Color.BLACK else pal.main))

        val pad = 6f * s
        val qr = hasQr(job)
        // The QR side is the smaller of the padded height minus 2s and 40% of the width.
        val qrSize = if (qr) minOf(r.height() - 2 * pad - 2 * s, r.width() * 0.40f) else 0f
        val textW = r.width() - 2 * pad - (if (qr) qrSize + 5f * s else 0f)
        var y = r.top + pad + 7f * s
        // The name is uppercased first; a blank name becomes "WIFI".
        val negocio = job.business.uppercase().ifBlank { "WIFI" }
        // letterSpacing is in ems, so 0.08 adds a small gap that scales with the text size.
        text(c, negocio, r.left + pad, y, paint(5.8f * s, MUTED, bold = true).apply { letterSpacing = 0.08f }, textW)
        y = code(c, v, r.left + pad, y + 1.5f * s, textW, 17f * s, Color.BLACK) + 8f * s
        // Plan name and price share one line, joined with a wide separator, and blank parts are
        // left out.
        val brief = listOf(job.planName, job.priceText).filter { it.isNotBlank() }.joinToString("  ·  ")
        text(c, brief, r.left + pad, y, paint(6.4f * s, if (pal.outline) Color.BLACK else pal.main, bold = true), textW)
        y += 7f * s
        if (details(job).isNotBlank() && y < r.bottom - 2 * s) {
            text(c, details(job), r.left + pad, y, paint(5.3f * s, MUTED), textW)
            y += 6.5f * s
        }
        if (job.dns.isNotBlank() && y < r.bottom - s) {
            text(c, job.dns, r.left + pad, minOf(y, r.bottom - 3 * s), paint(5.1f * s, MUTED), textW)
        }
        if (qr) {
            // The QR is centred vertically against the full height and moved down by s.
            qr(c, job, v, r.right - pad - qrSize, r.top + (r.height() - qrSize) / 2f + s, qrSize)
        }
    }
}
