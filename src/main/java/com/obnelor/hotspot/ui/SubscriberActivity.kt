/*
 * Shows one subscriber, fetched by the id passed in the intent extra, and offers collecting a
 * payment, cutting, reactivating, retiring and editing. load() renders first, then requests the
 * subscriber through call(). On success it stores the data and clears the error; on failure it
 * stores the error; either way it re-renders. render() rebuilds the whole body from the subscriber
 * and error fields, so those two fields are all the state the screen keeps. Actions reload after
 * success, except retiring, which closes the screen.
 */
package com.obnelor.hotspot.ui

import android.content.Intent
import android.os.Bundle
import com.obnelor.hotspot.data.Subscriber
import com.obnelor.hotspot.util.Fmt

/** El abonado: su estado, su deuda, su conexión PPPoE y su historial de pagos. */
class SubscriberActivity : BaseActivity() {

    /**
     * Last loaded subscriber. It is null until the first successful load, and while null render
     * shows only the loading text or the error.
     */
    private var subscriber: Subscriber? = null
    private var error: String? = null
    /**
     * Set from EXTRA_ID in onCreate and used by load and edit; when the extra is missing it is 0,
     * and that 0 is sent in the request as is.
     */
    private var subscriberId = 0

    /**
     * Currency symbol for every amount on the screen; it falls back to "$" when the session has no
     * account.
     */
    private val cur: String get() = session.account?.currency ?: "$"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The id must be read before load(), which uses it for the request.
        subscriberId = intent.getIntExtra(EXTRA_ID, 0)
        setupBar("Abonado")
        load()
    }

    // Al volver a primer plano se recargan sus datos.
    override fun onRestart() {
        super.onRestart()
        load()
    }

    /**
     * Renders before the request, so the old data, or a loading text, shows while it runs.
     * `subscriber` is never cleared here, so on a reload the last data stays on screen.
     */
    private fun load() {
        render()
        call(
            { it.subscriber(subscriberId) },
            { error = it; render() },
            {
                subscriber = it
                error = null
                render()
            },
        )
    }

    private fun render() {
        val b = newScrollBody()

        // The error box sits above any data still on screen from an earlier load, and its retry
        // calls load again.
        error?.let { e -> b.errorBox(e) { load() } }

        val x = subscriber
        if (x == null) {
            // With no data and an error, only the error box shows, so the loading text appears
            // just while no error is set.
            if (error == null) b.muted("Cargando...")
            setDock(null)
            return
        }

        // Once data exists, the bar shows the name and plan in place of the "Abonado" title set in
        // onCreate.
        setupBar(x.name, x.planName)
        // Un abonado dado de baja no tiene acciones en el menú.
        menuActions =
            if (x.status == "retirado") emptyList()
            else listOf(
                MenuAction("Editar") { edit() },
                MenuAction("Dar de baja") { retire(x) },
            )

        val (stateText, stateTone) = subscriberState(x.state)

        // Deuda + estado
        b.card {
            row {
                label(subscriberDue(x, cur), size = 15f, bold = true).weight(1f)
                pill(stateText, stateTone)
            }
            infoRow("Plan", "${x.planName} · ${Fmt.amount(cur, x.price)} al mes")
            infoRow("Pagado hasta", Fmt.day(x.paidUntil))
            infoRow("Paga el día", x.payDay.toString())
            x.promiseUntil?.let { infoRow("Promesa de pago", "hasta ${Fmt.day(it)}", valueColor = C.warn) }
            if (!x.synced) {
                noticeBox("Su MikroTik no respondió: se aplica solo cuando vuelva.", color = C.warn)
            }
        }

        // Acciones: cobrar y cortar/reactivar.
        if (x.status != "retirado") {
            // Only the status "cortado" offers Reactivate; any other status that is not retired
            // offers Cut.
            b.row {
                primaryButton("Cobrar", icon = "wallet") {
                    payDialog(x, cur) { load() }
                }.weight(1f)
                if (x.status == "cortado") {
                    outlineButton("Reactivar", color = C.ok) { activate(x) }.weight(1f)
                } else {
                    outlineButton("Cortar", color = C.bad) { cut(x) }.weight(1f)
                }
            }.margins(bottom = 10)
        }

        // La conexión PPPoE, con usuario y clave para copiar.
        b.card {
            title("Conexión PPPoE")
            row(spacing = 8) {
                label("Usuario", color = C.muted, size = 14f).weight(0.8f)
                label(x.username, size = 15f, mono = true).weight(1.5f)
                iconButton("copy", C.muted, 36) { copy("Usuario", x.username) }
            }
            row(spacing = 8) {
                label("Clave", color = C.muted, size = 14f).weight(0.8f)
                label(x.password, size = 15f, mono = true).weight(1.5f)
                iconButton("copy", C.muted, 36) { copy("Clave", x.password) }
            }
            infoRow("MikroTik", x.routerName.ifBlank { "-" })
            if (x.fixedIp.isNotBlank()) infoRow("IP fija", x.fixedIp)
            // A null value means the router gave no answer, while a blank address means it
            // answered but the subscriber has no session.
            x.online.let { o ->
                when {
                    o == null -> infoRow("Ahora", "Sin datos (MikroTik sin respuesta)", valueColor = C.muted)
                    o.address.isNotBlank() ->
                        infoRow("Ahora", "Conectado · ${o.address} · ${o.uptime}", valueColor = C.ok)
                    else -> infoRow("Ahora", "Desconectado", valueColor = C.muted)
                }
            }
        }

        b.card {
            title("Datos")
            if (x.doc.isNotBlank()) infoRow("Cédula", x.doc)
            if (x.phone.isNotBlank()) infoRow("Teléfono", x.phone)
            if (x.address.isNotBlank()) infoRow("Dirección", x.address)
            if (x.notes.isNotBlank()) muted(x.notes).margins(4)
            // Solo se ofrece WhatsApp si el teléfono tiene al menos 8 dígitos.
            if (x.phone.count { it.isDigit() } >= 8) {
                linkButton("Escribir por WhatsApp") {
                    // Saluda por el primer nombre.
                    val hello = x.name.substringBefore(' ')
                    WhatsApp.open(this@SubscriberActivity, WhatsApp.link(x.phone, "Hola $hello, "))
                }
            }
        }

        // Historial de pagos.
        b.sectionHeader("Pagos")
        if (x.payments.isEmpty()) {
            b.empty("Sin pagos registrados.")
        } else {
            b.group {
                for (p in x.payments) {
                    listRow(
                        icon = "wallet",
                        title = "Recibo ${p.number.toString().padStart(5, '0')} · ${Fmt.amount(cur, p.amount)}",
                        sub = "${p.months} mes${if (p.months == 1) "" else "es"}",
                        detail = "${Fmt.dateTime(p.createdAt)}${if (p.method.isNotBlank()) " · ${p.method}" else ""} · hasta ${Fmt.day(p.paidUntilAfter)}",
                    )
                }
            }
        }

        setDock(null)
    }

    private fun cut(x: Subscriber) {
        confirm(
            "Cortar a ${x.name}",
            "Queda sin internet y al abrir una página ve el aviso con su WhatsApp. Vuelve solo cuando registre su pago.",
            "Cortar",
            danger = true,
        ) {
            // The reload after success redraws the card with the new status, so the button becomes
            // Reactivate.
            call({ it.cutSubscriber(x.id) }) { toast("Cortado"); load() }
        }
    }

    private fun activate(x: Subscriber) {
        // Only the confirmation text depends on monthsOwed; the same activate request is sent in
        // both cases.
        val detail = if (x.monthsOwed > 0) {
            "Aún debe ${x.monthsOwed} mes(es). Se reactiva como promesa de pago: si no paga en los días de gracia, se vuelve a cortar solo."
        } else {
            "Vuelve a tener internet."
        }
        confirm("Reactivar a ${x.name}", detail, "Reactivar") {
            call({ it.activateSubscriber(x.id) }) { toast("Reactivado"); load() }
        }
    }

    private fun retire(x: Subscriber) {
        confirm(
            "Dar de baja",
            "Se quita su usuario PPPoE del MikroTik y deja de contar en su plan. Sus pagos quedan en el historial.",
            "Dar de baja",
            danger = true,
        ) {
            // Closes the screen instead of reloading it.
            call({ it.retireSubscriber(x.id) }) { toast("Dado de baja"); finish() }
        }
    }

    private fun edit() {
        // The form gets the same id under the same key, and onRestart reloads this screen on
        // return so the edits show.
        startActivity(
            Intent(this, SubscriberFormActivity::class.java).putExtra(EXTRA_ID, subscriberId),
        )
    }

    companion object {
        const val EXTRA_ID = "subscriber_id"
    }
}
