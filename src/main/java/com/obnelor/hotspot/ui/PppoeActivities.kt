package com.obnelor.hotspot.ui

import android.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import com.obnelor.hotspot.data.Subscriber
import com.obnelor.hotspot.data.SubscriberPaymentRequest
import com.obnelor.hotspot.data.SubscriberPaymentResult
import com.obnelor.hotspot.util.Fmt
import java.util.Locale

private val PAY_METHODS = listOf("Efectivo", "Pago Móvil", "Transferencia", "Binance (USDT)", "Zelle", "Otro")

/** Etiqueta y color según el estado. */
fun subscriberState(state: String): Pair<String, Int> = when (state) {
    "retirado" -> "De baja" to C.muted
    "cortado" -> "Cortado" to C.bad
    "vencido" -> "Vencido" to C.warn
    "por_vencer" -> "Por vencer" to C.primary
    else -> "Al día" to C.ok
}

/** Resumen financiero legible (lo que debe hoy). */
fun subscriberDue(s: Subscriber, cur: String): String = when {
    s.status == "retirado" -> "Dado de baja"
    // Debt is checked before days left, and a withdrawn subscriber never shows debt.
    s.monthsOwed > 0 -> "Debe ${s.monthsOwed} mes${if (s.monthsOwed == 1) "" else "es"}" +
        " · ${Fmt.amount(cur, s.owed)}"
    s.daysLeft == 0 -> "Vence hoy"
    else -> "Vence el ${Fmt.day(s.paidUntil)}"
}

/** Cobrar: por defecto el monto de un mes; con el selector se cobran varios meses
 *  de una vez. Al registrar el pago muestra el recibo. */
fun BaseActivity.payDialog(s: Subscriber, cur: String, onDone: (SubscriberPaymentResult) -> Unit) {
    // Both defaults match index 0 of their spinners, so they hold even if no choice is made.
    var months = 1
    var method = PAY_METHODS[0]
    // fAmount is assigned only after the months spinner is built, so that spinner's callback
    // relies on it having been set.
    lateinit var fAmount: EditText
    lateinit var fReference: EditText
    // Referencia a la actividad para usarla dentro de los lambdas.
    val act = this
    // An unparseable price counts as 0.0, so the prefilled amount is "0" and passes the check
    // below.
    val price = s.price.toDoubleOrNull() ?: 0.0

    formDialog("Cobrar a ${s.name}", "Registrar pago", { val body = this
        body.muted("${s.planName} · ${Fmt.amount(cur, s.price)} al mes · ${subscriberDue(s, cur)}", 13f)
            .margins(top = 10)

        // Selector de MESES PRIMERO: define cuántos se cobran (y a cuánto ascienden).
        body.label("Meses que paga", 14f, bold = true).margins(top = 6)
        val monthChoices = listOf(1, 2, 3, 6, 12)
        // Example: price 12.5 with 2 months formats as "25.00" and is shown as "25", while 7.5
        // stays "7.50".
        body.spinner(monthChoices.map { "$it mes${if (it == 1) "" else "es"}" }, 0) { idx ->
            months = monthChoices[idx]
            // Recalcula el monto con cada cambio.
            fAmount.setText(String.format(Locale.US, "%.2f", price * months).removeSuffix(".00"))
        }
        if (s.monthsOwed > 1) {
            body.muted("Debe ${s.monthsOwed} meses: con menos queda vencido.", 12f).margins(top = 8)
        }

        // Monto precalculado para un mes; editable si paga distinto.
        fAmount = body.labeledField(
            "Monto recibido",
            String.format(Locale.US, "%.2f", price).removeSuffix(".00"),
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        )

        body.label("Cómo pagó", 14f, bold = true).margins(top = 6)
        body.spinner(PAY_METHODS, 0) { method = PAY_METHODS[it] }
        fReference = body.labeledField("Referencia (opcional)", "")
    }) {
        // The comma is swapped for a dot so "12,50" parses as 12.50.
        val amount = fAmount.text.toString().replace(',', '.').trim()
        // Blank or unparseable input falls back to -1.0 and is rejected, but zero is accepted.
        // Returning false sends no payment.
        if ((amount.toDoubleOrNull() ?: -1.0) < 0) { toast("Escriba el monto recibido"); return@formDialog false }
        act.call({
            it.paySubscriber(s.id, SubscriberPaymentRequest(months, amount, method,
                fReference.text.toString().trim()))
        }) { res ->
            if (res.warning.isNotBlank()) act.toast(res.warning)
            // Muestra el recibo (compartible / enviable por WhatsApp) y refresca.
            act.receiptDialog(res)
            onDone(res)
        }
        true
    }
}

/** Recibo: muestra el mensaje listo, lo comparte y, si hay enlace, abre
 *  WhatsApp con él. */
fun BaseActivity.receiptDialog(r: SubscriberPaymentResult) {
    val builder = AlertDialog.Builder(this)
        .setTitle("Pago registrado")
        .setMessage(r.receipt)
        .setNegativeButton("Cerrar", null)
        .setNeutralButton("Compartir") { _, _ -> shareText("Recibo", r.receipt) }
    // The WhatsApp button is added only when a link came back.
    if (r.whatsappUrl.isNotBlank()) {
        builder.setPositiveButton("Enviar por WhatsApp") { _, _ ->
            WhatsApp.open(this, r.whatsappUrl)
        }
    }
    builder.show()
}
