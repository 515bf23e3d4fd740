package com.obnelor.hotspot.ui

import android.app.AlertDialog
import android.view.ViewGroup
import com.obnelor.hotspot.data.ShopSale
import com.obnelor.hotspot.util.Fmt
import java.util.Locale

// Tarjeta y detalle de una venta de la tienda.

/** Estado de un cobro: texto y color. */
fun saleState(status: String): Pair<String, Int> = when (status) {
    "delivered" -> "Entregada" to C.ok
    "pending" -> "Pagando" to C.primary
    "paid" -> "Pagada, sin ficha" to C.warn
    "declined" -> "Rechazada" to C.bad
    else -> "Vencida" to C.muted
}

/** Teléfono listo para wa.me: solo dígitos, con indicativo 57 si es local. */
fun shopWhatsApp(phone: String): String {
    // Only digits are kept, so "300 123 4567" becomes "3001234567" and gets the 57 prefix; a
    // number already written with 57 has 12 digits and passes unchanged.
    val d = phone.filter { it.isDigit() }
    return if (d.length == 10 && d.startsWith("3")) "57$d" else d
}

/** Nombre legible del medio de pago; los desconocidos quedan con mayúscula inicial. */
private fun methodName(m: String): String = when (m) {
    "BANCOLOMBIA_TRANSFER" -> "Bancolombia"
    "BANCOLOMBIA_QR" -> "QR Bancolombia"
    "" -> "Wompi"
    "PSE" -> "PSE"
    "CARD" -> "Tarjeta"
    "NEQUI" -> "Nequi"
    "DAVIPLATA" -> "Daviplata"
    else -> m.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
}

/** Tarjeta de venta. Con `showCustomer` el título es el cliente; sin él, el plan. */
fun ViewGroup.saleCard(s: ShopSale, showCustomer: Boolean = true, onClick: () -> Unit) =
    card(onClick = onClick) {
        row {
            column {
                label(
                    if (showCustomer) s.customerName.ifBlank { s.phone } else s.profile,
                    size = 16f, bold = true, maxLines = 1
                )
                // Con cliente a la vista: el plan. En la compra individual el plan ya
                // está en el título, así que línea secundaria = método + fecha.
                val method = methodName(s.method)
                // Blank parts are dropped before joining, so no stray separators; without
                // showCustomer the empty profile slot disappears. paidAt wins over createdAt.
                val second = listOf(
                    if (showCustomer) s.profile else "",
                    method,
                    Fmt.dateTime(s.paidAt ?: s.createdAt)
                ).filter(String::isNotBlank).joinToString(" · ")
                muted(second, 12.5f)
            }.weight(1f)
            column {
                label(Fmt.cop(s.amount), size = 16f, bold = true)
                val (text, color) = saleState(s.status)
                pill(text, color)
            }
        }
        if (s.code.isNotBlank()) {
            row(spacing = 8) {
                label("Ficha", size = 13f, color = C.muted)
                label(s.code, size = 15f, mono = true)
                if (s.routerName.isNotBlank()) muted("· ${s.routerName}", 12.5f)
            }.margins(top = 6)
        }
    }

/**
 * Detalle de una compra: qué se compró, quién la pagó, cómo, y qué pasó con la ficha.
 * Desde aquí el soporte escribe al cliente por WhatsApp o re-revisa un cobro.
 */
fun BaseActivity.saleDialog(s: ShopSale, onChange: () -> Unit) {
    val b = AlertDialog.Builder(this).setTitle("${s.profile} · ${Fmt.cop(s.amount)}")
    val lines = buildList {
        add("Cliente: ${s.customerName} (${s.phone})")
        add("Estado: ${saleState(s.status).first}")
        add("Pagó con: ${methodName(s.method)}" +
            if (s.txId.isNotBlank()) " · ref. ${s.txId}" else "")
        add("Ficha: ${s.code.ifBlank { "-" }}")
        add("MikroTik: ${s.routerName.ifBlank { "-" }}")
        add("Teléfono (MAC): ${s.mac}")
        add("Fecha: ${Fmt.dateTime(s.paidAt ?: s.createdAt)}")
        if (s.note.isNotBlank()) add(s.note)
    }
    b.setMessage(lines.joinToString("\n"))
    b.setNegativeButton("Cerrar", null)
    // Without a phone there is no WhatsApp button, since the link would have no number.
    if (s.phone.isNotBlank()) {
        // The greeting uses the text before the first space; a name without spaces is used whole.
        b.setNeutralButton("WhatsApp") { _, _ ->
            WhatsApp.open(
                this,
                WhatsApp.link(
                    shopWhatsApp(s.phone),
                    "Hola ${s.customerName.substringBefore(' ')}, sobre su compra de " +
                        "WiFi (${s.profile})" +
                        if (s.code.isNotBlank()) ": su ficha es ${s.code}" else ""
                )
            )
        }
    }
    // Only paid or pending sales get the retry button; every other status shows just Close and,
    // with a phone, WhatsApp.
    if (s.status == "paid" || s.status == "pending") {
        b.setPositiveButton("Revisar de nuevo") { _, _ ->
            call({ it.shopRetry(s.id) }) { r ->
                toast("Estado: ${saleState(r.status).first}")
                // Runs only after a successful retry, so the caller can reload.
                onChange()
            }
        }
    }
    b.show()
}
