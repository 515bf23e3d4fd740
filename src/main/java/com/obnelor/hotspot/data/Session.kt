package com.obnelor.hotspot.data

import android.content.Context
import androidx.core.content.edit
import kotlinx.serialization.json.Json

/** Persistencia local: token, datos de la cuenta y URL del servidor. */
class Session(context: Context) {

    private val prefs = context.getSharedPreferences("obnelor", Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets an Account stored with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /** URL del panel. Si no hay una guardada, se usa la de por defecto. */
    var server: String
        get() = prefs.getString(KEY_SERVER, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_SERVER
        set(value) = prefs.edit().putString(KEY_SERVER, value.trim()).apply()

    /** Migración: si quedó guardado un servidor ya retirado, olvídalo junto con la
     *  sesión y vuelve al de por defecto. Solo actúa sobre hosts conocidos, y se
     *  evalúa al arrancar la sesión. */
    private fun forgetOldServer() {
        val saved = prefs.getString(KEY_SERVER, null)?.takeIf { it.isNotBlank() } ?: return
        val host = saved.trim().substringAfter("://").substringBefore('/').substringBefore(':').lowercase()
        if (host in DEPRECATED_HOSTS) {
            // commit() writes synchronously, so the cleanup is on disk before the constructor
            // returns. The theme, print settings and PayPal checkout are kept.
            prefs.edit().remove(KEY_SERVER).remove(KEY_TOKEN).remove(KEY_ACCOUNT).remove(KEY_LAST_ALERT).commit()
        }
    }

    /**
     * Must stay below the prefs initializer. Initializers and init blocks run in source order, so
     * prefs is set before the migration reads it.
     */
    init { forgetOldServer() }

    val token: String? get() = prefs.getString(KEY_TOKEN, null)
    /**
     * A blank token counts as logged out.
     */
    val isLoggedIn: Boolean get() = !token.isNullOrBlank()

    /**
     * Unreadable or incompatible stored JSON yields null instead of throwing.
     */
    var account: Account?
        get() = prefs.getString(KEY_ACCOUNT, null)
            ?.let { runCatching { json.decodeFromString<Account>(it) }.getOrNull() }
        set(value) = prefs.edit {
            // Null deletes the key, so the getter then returns null.
            if (value == null) remove(KEY_ACCOUNT)
            else putString(KEY_ACCOUNT, json.encodeToString(value))
        }

    fun saveLogin(token: String, account: Account) {
        // Si cambia de cuenta, se reinicia el último aviso guardado de la anterior.
        val sameAccount = this.account?.id == account.id
        prefs.edit(commit = true) {
            putString(KEY_TOKEN, token)
            putString(KEY_ACCOUNT, json.encodeToString(account))
            if (!sameAccount) remove(KEY_LAST_ALERT)
        }
    }

    fun logout() = prefs.edit(commit = true) {
        // The server, theme, alert switch, update notice and print settings survive logout.
        remove(KEY_TOKEN); remove(KEY_ACCOUNT); remove(KEY_LAST_ALERT); remove(KEY_PAYPAL_CHECKOUT)
    }

    /** ID de la última alerta ya avisada, para no repetir notificaciones. */
    var lastAlertId: Int
        get() = prefs.getInt(KEY_LAST_ALERT, 0)
        set(value) = prefs.edit { putInt(KEY_LAST_ALERT, value) }

    /** Versión de la última actualización disponible ya avisada (para avisar una vez). */
    var lastUpdateNotified: Int
        get() = prefs.getInt(KEY_LAST_UPDATE, 0)
        set(value) = prefs.edit { putInt(KEY_LAST_UPDATE, value) }

    /** Checkout de PayPal pendiente. Sobrevive a los reinicios de la app y se borra
     *  al cerrar sesión. */
    var paypalCheckout: Int
        get() = prefs.getInt(KEY_PAYPAL_CHECKOUT, 0)
        set(value) = prefs.edit { putInt(KEY_PAYPAL_CHECKOUT, value) }

    /** Si mostrar avisos. */
    var alertsEnabled: Boolean
        get() = prefs.getBoolean(KEY_ALERTS, true)
        set(value) = prefs.edit { putBoolean(KEY_ALERTS, value) }

    /** Tema de color elegido (Ajustes). Por defecto, grafito. */
    var theme: String
        get() = prefs.getString(KEY_THEME, null) ?: "grafito"
        set(value) = prefs.edit { putString(KEY_THEME, value) }

    /** Ajustes de impresión y diseño del comprobante, por dispositivo. */
    var print: PrintSettings
        get() = PrintSettings(
            printerAddress = prefs.getString(KEY_P_ADDR, "") ?: "",
            printerName = prefs.getString(KEY_P_NAME, "") ?: "",
            paperWidth = prefs.getInt(KEY_P_WIDTH, 58),
            includeQr = prefs.getBoolean(KEY_P_QR, true),
            cardsPerRow = prefs.getInt(KEY_P_CARDS, 4),
            header = prefs.getString(KEY_P_HEADER, "") ?: "",
            footer = prefs.getString(KEY_P_FOOTER, "Gracias por su compra") ?: "",
            design = prefs.getString(KEY_P_DESIGN, "tarjeta") ?: "tarjeta",
            color = prefs.getString(KEY_P_COLOR, "azul") ?: "azul",
        )
        set(s) = prefs.edit {
            // All print fields are written in one edit and applied together.
            putString(KEY_P_ADDR, s.printerAddress)
            putString(KEY_P_NAME, s.printerName)
            putInt(KEY_P_WIDTH, s.paperWidth)
            putBoolean(KEY_P_QR, s.includeQr)
            putInt(KEY_P_CARDS, s.cardsPerRow)
            putString(KEY_P_HEADER, s.header)
            putString(KEY_P_FOOTER, s.footer)
            putString(KEY_P_DESIGN, s.design)
            putString(KEY_P_COLOR, s.color)
        }

    companion object {
        /** Servidor del panel por defecto. */
        private const val DEFAULT_SERVER = "https://hotspot.panel.example"

        /** Hosts de servidores ya retirados: si el cliente trae guardado uno de estos
         *  (instalación anterior), se migra al de por defecto. */
        private val DEPRECATED_HOSTS = setOf(
            "203-0-113-10.sslip.io",
            "203.0.113.10",
            "203-0-113-20.sslip.io",
            "203.0.113.20",
        )

        /**
         * These strings are the stored key names. Renaming one drops the value already saved under
         * it.
         */
        private const val KEY_SERVER = "server_url"
        private const val KEY_TOKEN = "token"
        private const val KEY_ACCOUNT = "account"
        private const val KEY_LAST_ALERT = "last_alert_id"
        private const val KEY_LAST_UPDATE = "last_update_notified"
        private const val KEY_PAYPAL_CHECKOUT = "paypal_checkout"
        private const val KEY_ALERTS = "alerts_enabled"
        private const val KEY_THEME = "theme"

        // Impresión / diseño del comprobante.
        private const val KEY_P_ADDR = "printer_addr"
        private const val KEY_P_NAME = "printer_name"
        private const val KEY_P_WIDTH = "paper_width"
        private const val KEY_P_QR = "include_qr"
        private const val KEY_P_CARDS = "cards_per_row"
        private const val KEY_P_HEADER = "print_header"
        private const val KEY_P_FOOTER = "print_footer"
        private const val KEY_P_DESIGN = "voucher_design"
        private const val KEY_P_COLOR = "voucher_color"
    }
}
