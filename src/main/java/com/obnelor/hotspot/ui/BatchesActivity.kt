/*
 * Lists voucher batches from either one router or the central RADIUS, chosen by intent extras, and
 * shows a single batch's vouchers with a print panel. Every state change goes through render,
 * which rebuilds the screen from the fields batches, opened, error and router. These include a
 * load result, an error, and opening or closing a batch. onCreate renders once before load answers
 * so the loading text appears right away.
 */
package com.obnelor.hotspot.ui

import android.os.Bundle
import com.obnelor.hotspot.data.Batch
import com.obnelor.hotspot.data.RouterDevice
import com.obnelor.hotspot.util.Fmt
import kotlinx.coroutines.Job

/**
 * Lotes de fichas generados, de un equipo o del RADIUS central.
 * Tocar un lote muestra sus fichas y permite imprimirlo.
 */
class BatchesActivity : PrintingActivity() {

    /**
     * Set from intent extras in onCreate; radius picks the central RADIUS endpoints instead of the
     * per-router ones keyed by routerId.
     */
    var routerId = 0
    var radius = false
    /**
     * Filled only in router mode by the router lookup; stays null in RADIUS mode and is passed as
     * is to the print job.
     */
    private var router: RouterDevice? = null

    private var batches: List<Batch>? = null
    private var opened: Batch? = null
    private var error: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        routerId = intent.getIntExtra("router_id", 0)
        radius = intent.getBooleanExtra(EXTRA_RADIUS, false)
        setupBar("Lotes de fichas", if (radius) "RADIUS central" else null)
        render()
        // RADIUS mode has no router to look up; with the empty error handler, a failed lookup
        // keeps the generic bar and a null router.
        if (!radius) call({ it.router(routerId) }, { }) {
            router = it
            setupBar("Lotes de fichas", it.name)
        }
        load()
    }

    /**
     * On failure stores the message and re-renders, so the list shows an error box whose retry
     * calls load again; on success clears any earlier error.
     */
    private fun load(): Job {
        return call(
            { if (radius) it.radiusBatches() else it.batches(routerId) },
            { error = it; render() }
        ) {
            batches = it
            error = null
            render()
        }
    }

    override fun onBackPressed() {
        // Back first closes an opened batch and returns to the list; only with no batch open does
        // it leave the activity.
        if (opened != null) { opened = null; render(); return }
        super.onBackPressed()
    }

    private fun render() {
        val body = newScrollBody()
        val currency = session.account?.currency ?: "$"

        val open = opened
        if (open != null) {
            body.card {
                title("Lote ${open.code}")
                label(
                    "${open.quantity} fichas  |  ${open.profile}  |  ${Fmt.dateTime(open.createdAt)}"
                )
                muted(
                    "Algunas pueden haberse usado o borrado; revise la pestaña Fichas " +
                        if (radius) "del RADIUS central." else "del equipo."
                )
            }
            printPanel(body) { jobFor(open, router, it) }
            body.outlineButton("Volver a la lista") { opened = null; render() }.margins(bottom = 10)
            body.label(
                open.vouchers.joinToString("\n") {
                    // Shows a voucher once when user and password match, e.g. u=p="k7x2" gives
                    // "k7x2", otherwise "user / pass".
                    if (it.u == it.p) it.u else "${it.u} / ${it.p}"
                },
                14f,
            ).setTextIsSelectable(true)
            return
        }

        error?.let { body.errorBox(it) { load() } }
        val list = batches
        if (list == null) {
            // While batches is null, the loading text shows only if no error is set, so a failed
            // first load shows just the error box.
            if (error == null) body.muted("Cargando...")
            return
        }
        if (list.isEmpty()) {
            body.empty(if (radius) "Aún no genera fichas del RADIUS central."
                       else "Aún no genero fichas en este equipo.")
        }
        for (batch in list) {
            // Tapping a card fetches that batch again by id from the matching endpoint and opens
            // the fetched copy.
            body.card({ call({ api -> if (radius) api.radiusBatch(batch.id) else api.batch(routerId, batch.id) }) { opened = it; render() } }) {
                row {
                    label(batch.profile, 16f, bold = true).weight(1f)
                    label("${batch.quantity} fichas", 14f)
                }
                // Price is compared as the exact string "0": "0" hides the per-voucher price,
                // while e.g. "5" appends it formatted with the account currency, which falls back
                // to "$".
                val price = if (batch.price != "0") "  |  ${Fmt.money(currency, batch.price)} c/u" else ""
                muted("Lote ${batch.code}  |  ${Fmt.dateTime(batch.createdAt)}$price")
            }
        }
    }
}
