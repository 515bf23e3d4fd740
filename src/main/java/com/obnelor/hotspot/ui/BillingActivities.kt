/*
 * Builds billing and legal-settings widgets for activities: a balance-history row, a payment
 * status mapped to a label and color, and a card that edits legal data and saves it through the
 * API. Any payment status other than approved or rejected, including unknown ones, reads as under
 * review in the warning color. The legal card hands the saved config back through a callback so
 * the caller can refresh its own copy.
 */
package com.obnelor.hotspot.ui

import android.text.InputType
import android.view.ViewGroup
import android.widget.LinearLayout
import com.obnelor.hotspot.data.BalanceMove
import com.obnelor.hotspot.data.LegalConfig
import com.obnelor.hotspot.util.Fmt

// Facturación y datos legales.

/** Una fila para el historial de movimientos del saldo (recarga, renovación, plan). */
fun ViewGroup.moveRow(m: BalanceMove): LinearLayout {
    // A move counts as a debit when its trimmed amount text starts with a minus, e.g. "-2.50";
    // debits use the normal text color, anything else like "10" the ok color.
    val negative = m.amountUsd.trim().startsWith("-")
    // A blank detail falls back to a label chosen by kind; unknown kinds read as an adjustment.
    val detail = m.detail.ifBlank {
        when (m.kind) {
            "topup" -> "Recarga"
            "plan" -> "Pago del plan"
            "radius" -> "Activación del RADIUS central"
            "renew" -> "Renovación automática"
            else -> "Ajuste"
        }
    }
    return listRow(
        null,
        detail,
        Fmt.signedUsd(m.amountUsd),
        if (negative) C.text else C.ok,
        "${Fmt.dateTime(m.createdAt)} · saldo ${Fmt.amount("$", m.balanceUsd)}"
    )
}

/** Traducción legible del estado de un pago, con su color. */
fun paymentStatus(status: String): Pair<String, Int> = when (status) {
    "approved" -> "Aprobado" to C.ok
    "rejected" -> "Rechazado" to C.bad
    else -> "En revisión" to C.warn
}

/** Datos legales con los que se arma la política de privacidad. */
internal fun BaseActivity.legalCard(b: LinearLayout, lg: LegalConfig, saved: (LegalConfig) -> Unit) {
    b.card {
        title("Datos legales")
        muted(
            "Aparecen en la Política de privacidad, los Términos y la Política de reembolsos " +
                "(Ajustes > Privacidad y términos). Google Play pide el enlace de privacidad.",
            12.5f
        ).margins(bottom = 8)
        val owner = labeledField("Responsable (nombre o empresa)", lg.owner)
        val country = labeledField("País", lg.country)
        val email = labeledField("Correo de contacto", lg.email, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val days = labeledField("Días para pedir reembolso", lg.refundDays, InputType.TYPE_CLASS_NUMBER)
        primaryButton("Guardar datos legales") {
            // copy keeps every other field of lg; text inputs are trimmed and a blank refund-days
            // field becomes "3".
            val newLegal = lg.copy(
                owner = owner.text.toString().trim(),
                country = country.text.toString().trim(),
                email = email.text.toString().trim(),
                refundDays = days.text.toString().trim().ifBlank { "3" }
            )
            // saved receives the config returned by the save call rather than newLegal, and the
            // toast follows it in the success handler.
            call({ it.saveLegal(newLegal) }) { saved(it); toast("Datos legales guardados") }
        }
        // Opens the terms page so the result of these fields can be previewed.
        linkButton("Ver cómo quedan") { Legal.open(this@legalCard, "/legal/terminos") }
    }.margins(12)
}
