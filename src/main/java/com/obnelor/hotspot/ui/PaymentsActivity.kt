/*
 * Lists the payments that clients report, filtered by status, and lets the admin approve or reject
 * pending ones. load() redraws at once and then fetches adminPayments(filter); success and failure
 * both store their result in list or error and redraw again. render() rebuilds the whole scroll
 * body from filter, list and error every time, so these three fields are the screen's only state.
 * Tapping a card opens detail(), and its approve or reject calls reload the list when they
 * succeed.
 */
package com.obnelor.hotspot.ui

import android.os.Bundle
import android.widget.EditText
import com.obnelor.hotspot.data.Payment
import com.obnelor.hotspot.data.PlanTier
import com.obnelor.hotspot.util.Fmt
import java.math.BigDecimal

/** Pantalla Pagos: muestra los pagos que reportan sus clientes
 *  y permite aprobarlos o rechazarlos con una nota. */
class PaymentsActivity : BaseActivity() {

    /**
     * Holds one of the three segment keys; it is sent to adminPayments and also picks the
     * empty-state text.
     */
    private var filter = "pending"
    /**
     * Null means not loaded yet, or reset by a filter change; render then shows the loading text
     * unless an error is set.
     */
    private var list: List<Payment>? = null
    private var error: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupBar("Pagos", "Reportados por sus clientes")
        menuActions = listOf(MenuAction("Actualizar") { load() })
        load()
    }

    private fun load() {
        render()
        // On failure, list keeps its previous value, so earlier items stay visible below the error
        // box; success clears the error.
        call({ it.adminPayments(filter) }, { error = it; render() }) {
            list = it; error = null; render()
        }
    }

    private fun render() {
        val b = newScrollBody()
        // Changing the segment clears list before loading, so the previous filter's items are not
        // shown while the new ones arrive.
        b.segmented(listOf(
            "pending" to "Por aprobar",
            "approved" to "Aprobados",
            "rejected" to "Rechazados",
        ), filter) { filter = it; list = null; load() }
        b.space(12)

        error?.let { b.errorBox(it) { load() } }
        val items = list
        if (items == null) {
            // With an error and no list, only the error box and its retry are shown.
            if (error == null) b.muted("Cargando...")
            return
        }
        if (items.isEmpty()) {
            b.empty(if (filter == "pending") "No hay pagos por aprobar." else "Sin pagos.")
            return
        }

        for (p in items) {
            b.card({ detail(p) }) {
                row {
                    label(p.businessName.ifBlank { p.email }, 16f, bold = true).weight(1f)
                    label(Fmt.usd(p.amountUsd), 16f, bold = true)
                }
                // isTopup is checked before isRadius, so a payment flagged both is labelled as a
                // top-up here.
                muted(when {
                    p.isTopup -> "Recarga de saldo"
                    p.isRadius -> "Activación del RADIUS central (pago único)"
                    else -> Pricing.planText(p.routers, p.remoteAccess, p.pools, PlanTier.nameOf(p.planTier), p.pppoeBlocks, shop = p.shop) + " · " + Pricing.months(p.months)
                })
                row(spacing = 8) {
                    // A blank reference becomes null and is dropped, and the filter drops a blank
                    // method or date; for example, method "PayPal" with reference "" gives "PayPal
                    // · date".
                    muted(listOfNotNull(
                        p.method,
                        p.reference.ifBlank { null }?.let { "ref. $it" },
                        Fmt.dateTime(p.createdAt),
                    ).filter { s -> s.isNotBlank() }.joinToString(" · "), size = 12.5f).weight(1f)
                    val (lbl, color) = paymentStatus(p.status)
                    pill(lbl, color)
                }.margins(top = 4)
            }
        }
    }

    // Detalle + acciones (aprobar / rechazar)
    private fun detail(p: Payment) {
        // Assigned only in the pending branch; onOk and the reject button read it only for pending
        // payments, so it is always set before use.
        lateinit var fNote: EditText
        // For non-pending payments the positive button only closes the dialog, because onOk does
        // nothing but return true.
        formDialog(p.businessName.ifBlank { "Pago" },
            if (p.status == "pending") "Aprobar" else "Cerrar",
            build = {
                infoRow("Correo", p.email)
                if (p.phone.isNotBlank()) infoRow("Teléfono", p.phone)
                if (p.isTopup) infoRow("Tipo", "Recarga de saldo")
                else if (p.isRadius) infoRow("Tipo", "Activación del RADIUS central")
                else {
                    infoRow("Plan", Pricing.planText(p.routers, p.remoteAccess, p.pools, PlanTier.nameOf(p.planTier), p.pppoeBlocks, shop = p.shop))
                    infoRow("Meses", p.months.toString())
                }
                infoRow("Total", Fmt.usd(p.amountUsd))
                // Comisión de PayPal: solo se muestra si es mayor que cero
                if ((p.feeUsd.toBigDecimalOrNull() ?: BigDecimal.ZERO) > BigDecimal.ZERO) {
                    infoRow("Comisión PayPal (aparte)", Fmt.usd(p.feeUsd))
                }
                infoRow("Pagó por", p.method.ifBlank { "-" })
                infoRow("Referencia", p.reference.ifBlank { "-" })
                infoRow("Reportado", Fmt.dateTime(p.createdAt))
                if (p.status != "pending") {
                    val (lbl, color) = paymentStatus(p.status)
                    infoRow("Estado", lbl, color)
                    if (p.adminNote.isNotBlank()) infoRow("Nota", p.adminNote)
                } else {
                    if (p.adminNote.isNotBlank()) infoRow("Nota", p.adminNote)
                    space(6)
                    // Non-plan text assumes 30 days per month, so 3 months is shown as 90 days.
                    muted("Revise que el dinero llegó (captura en WhatsApp) antes de aprobar. " +
                        when {
                            p.isRadius -> "Al aprobar se activa el RADIUS central en su cuenta (pago único)."
                            p.isTopup -> "Al aprobar se suman ${Fmt.usd(p.amountUsd)} a su saldo; si su plan vence en menos de un día o ya venció, se renueva solo con ese saldo."
                            else -> "Al aprobar se suman ${p.months * 30} días y se fijan los límites del plan."
                        }, size = 12.5f)
                    fNote = labeledField("Nota (opcional)", "")
                    // Rejecting needs a confirmation first, and the note is read only when it is
                    // confirmed.
                    linkButton("Rechazar", C.bad) {
                        this@PaymentsActivity.confirm("Rechazar pago",
                            "El cliente verá que su pago fue rechazado con esta nota.",
                            "Rechazar", danger = true) {
                            // The note is trimmed; an empty field sends an empty string.
                            call({ it.rejectPayment(p.id, fNote.text.toString().trim()) }) {
                                toast("Pago rechazado"); load()
                            }
                        }
                    }
                }
                if (p.phone.isNotBlank()) {
                    linkButton("Escribir al cliente por WhatsApp") {
                        WhatsApp.open(this@PaymentsActivity, WhatsApp.link(p.phone,
                            "Hola ${p.businessName}, sobre su pago de ${Fmt.usd(p.amountUsd)}:"))
                    }
                }
            },
            onOk = {
                if (p.status == "pending") {
                    // On success the list reloads, so an approved payment leaves the pending view.
                    call({ it.approvePayment(p.id, fNote.text.toString().trim()) }) {
                        toast(if (p.isRadius) "Pago aprobado: RADIUS central activado"
                            else if (p.isTopup) "Recarga aprobada: ${Fmt.usd(p.amountUsd)} sumados al saldo"
                            else "Pago aprobado: plan extendido ${Pricing.months(p.months)}")
                        load()
                    }
                }
                true
            },
        ).setCanceledOnTouchOutside(true)
    }
}
