/*
 * Shows a report screen that fetches a ReportSummary for a chosen span of days and rebuilds the
 * scrolling body from it. onCreate sets up the bar and bottom nav, then load asks for report(days)
 * through call with an error callback and a success callback. Each callback stores its result in
 * the fields and calls render again. Picking a chip clears the old summary and reloads. The screen
 * shows total tiles, a hand-drawn daily bar chart, and per-plan and per-router tables.
 */
package com.obnelor.hotspot.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.obnelor.hotspot.data.ReportRow
import com.obnelor.hotspot.data.ReportSummary
import com.obnelor.hotspot.util.Fmt

/** Reportes: fichas generadas y su valor, por día, plan y equipo. */
class ReportsActivity : BaseActivity() {

    /**
     * Span in days sent to report; the chip keys are parsed into it.
     */
    private var days = 30
    private var summary: ReportSummary? = null
    private var error: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupBar("Reportes", "Fichas generadas y su valor", back = false)
        bottomNav(Tab.REPORTES)
        load()
    }

    private fun load() {
        render()
        // Renders first so the chips and loading text show before the result arrives; on failure
        // the summary is left as it was.
        call({ it.report(days) }, { error = it; render() }) { summary = it; error = null; render() }
    }

    private fun render() {
        val b = newScrollBody()
        // Falls back to "$" when there is no account or it has no currency.
        val cur = session.account?.currency ?: "$"

        b.chips(listOf("1" to "Hoy", "7" to "7 días", "30" to "30 días", "90" to "90 días",
            "365" to "1 año"), days.toString()) {
            // Clearing summary makes render show "Cargando..." instead of the previous span's
            // numbers.
            days = it.toInt(); summary = null; load()
        }

        error?.let { b.errorBox(it) { load() } }
        // Without a summary, render stops after the chips and any error box, and shows loading
        // text only when there is no error.
        val s = summary ?: run {
            if (error == null) b.muted("Cargando...")
            return
        }

        b.row(spacing = 10) {
            statTile("Fichas generadas", "%,d".format(s.totalQuantity))
            statTile("Valor de venta", Fmt.amount(cur, s.totalValue), C.primary)
        }.margins(top = 12)

        if (s.byDay.isNotEmpty()) {
            b.card {
                title("Por día")
                add(BarsView(context, s.byDay), LinearLayout.LayoutParams(-1, dp(150)))
                row {
                    label(s.byDay.first().key, 11f, C.muted).weight(1f)
                    label(s.byDay.last().key, 11f, C.muted)
                }
            }
        }

        table(b, "Por plan", s.byProfile, cur)
        table(b, "Por equipo", s.byRouter, cur)
        b.muted("El valor usa el precio del plan al momento de generar cada lote.")
    }

    private fun table(b: LinearLayout, title: String, rows: List<ReportRow>, cur: String) {
        // An empty list adds neither a header nor a group.
        if (rows.isEmpty()) return
        b.sectionHeader(title)
        b.group {
            rows.sortedByDescending { it.quantity }.forEach { r ->
                listRow(null, r.key, "%,d".format(r.quantity) + " · " + Fmt.amount(cur, r.value),
                    C.text2, chevron = false)
            }
        }
    }

    /** Gráfico de barras simple dibujado a mano — sin librerías. */
    private class BarsView(ctx: Context, val rows: List<ReportRow>) : View(ctx) {
        private val paint = Paint().apply { color = C.primary; isAntiAlias = true }
        override fun onDraw(c: Canvas) {
            // The floor of 1 avoids dividing by zero when every quantity is 0, e.g. quantities 5
            // and 20 give bars a quarter of the height and the full height.
            val max = (rows.maxOfOrNull { it.quantity } ?: 1).coerceAtLeast(1)
            // Bars share the width after 4px gaps, e.g. 300px and 10 days gives (300 - 36) / 10 =
            // 26.4px. With many days the gap shrinks to a third of each bar's share, so all fit.
            val gap = (width / 3f / rows.size).coerceAtMost(4f)
            val barW = (width - (rows.size - 1) * gap) / rows.size
            rows.forEachIndexed { i, r ->
                val h = height.toFloat() * r.quantity / max
                val left = i * (barW + gap)
                // Canvas y grows downward, so each bar spans from height - h down to the bottom
                // edge.
                c.drawRoundRect(left, height - h, left + barW, height.toFloat(), 4f, 4f, paint)
            }
        }
    }
}
