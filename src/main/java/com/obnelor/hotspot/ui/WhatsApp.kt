package com.obnelor.hotspot.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * Abre un chat de WhatsApp en https://wa.me/<número>?text=<mensaje>.
 * Si no hay número configurado, el link queda vacío.
 */
object WhatsApp {

    /** Arma el link de chat con solo los dígitos del número, o "" si no tiene ninguno. */
    fun link(number: String, text: String = ""): String {
        // Keeps only digits, so "+52 55-1234" becomes "52551234".
        val digits = number.filter { it.isDigit() }
        if (digits.isEmpty()) return ""
        // The message is percent-encoded, and an empty message adds no query.
        val query = if (text.isEmpty()) "" else "?text=${Uri.encode(text)}"
        return "https://wa.me/$digits$query"
    }

    /** Abre el link. Aviso explícito si no hay link o ninguna app lo abre. */
    fun open(activity: Activity, url: String) {
        // This also catches the "" that link returns when the number has no digits.
        if (url.isBlank()) {
            Toast.makeText(activity, "No hay un WhatsApp de soporte configurado", Toast.LENGTH_LONG).show()
            return
        }
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activity, "No hay una app para abrir WhatsApp", Toast.LENGTH_LONG).show()
        }
    }

    /** Abre el soporte con un mensaje que incluye el negocio y el correo de la cuenta, si hay una. */
    fun support(activity: BaseActivity, number: String, topic: String = "necesito ayuda") {
        // With no account, orEmpty leaves the business and email lines out.
        val who = activity.session.account?.let { "\nNegocio: ${it.businessName}\nCorreo: ${it.email}" }.orEmpty()
        open(activity, link(number, "Hola, $topic con ObneLor.$who"))
    }
}
