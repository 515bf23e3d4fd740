/*
 * Builds the settings screen as a single scrollable body that render() rebuilds from scratch
 * whenever the account, print settings or published release change. render() reads everything from
 * session, and each row or button either opens another activity or writes a new value back to
 * session and calls render() again. onRestart re-fetches the account from the server so changes
 * made on other screens show up. For super admins, a card starts an APK pick through Updater; the
 * result comes back in onActivityResult, where the file is read on the IO dispatcher, uploaded,
 * and stored in published. Logout and account deletion both cancel Alerts, clear the session and
 * start LoginActivity in a new, cleared task.
 */
package com.obnelor.hotspot.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.obnelor.hotspot.alerts.Alerts
import com.obnelor.hotspot.data.ApiException
import com.obnelor.hotspot.data.AccountUpdate
import com.obnelor.hotspot.data.AppRelease
import com.obnelor.hotspot.data.PasswordChange
import com.obnelor.hotspot.print.VoucherDesigns
import com.obnelor.hotspot.util.Fmt

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : BaseActivity() {

    /**
     * Latest release the server reports, shown only in the super-admin publish card. Null means it
     * has not been loaded yet, which makes render() fetch it. It is set after that fetch or after
     * a successful publish.
     */
    private var published: AppRelease? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupBar("Ajustes", session.account?.email, false, true)
        bottomNav(Tab.AJUSTES)
        render()
    }

    override fun onRestart() {
        super.onRestart()
        // Coming back from another screen, such as billing, can change the account, so it is
        // re-fetched. The empty onError ignores failures and keeps the cached account and the
        // current screen.
        call({ it.me() }, onError = {}) { account ->
            session.account = account
            render()
        }
    }

    /**
     * Every callback that changes session state calls this again, so the screen is rebuilt from
     * the current session rather than patched in place.
     */
    private fun render() {
        val b = newScrollBody()
        val account = session.account

        b.group {
            if (account != null && account.isSuperAdmin) {
                listRow("wallet", "Pagos por aprobar") { startActivity(Intent(this@SettingsActivity, PaymentsActivity::class.java)) }
                listRow("edit", "Cobros y medios de pago", sub = "Precios, tasas, Pago Móvil, Nequi...") {
                    startActivity(Intent(this@SettingsActivity, BillingConfigActivity::class.java))
                }
            }
            if (account != null) {
                listRow(
                    "lock", "Acceso remoto",
                    value = if (account.remoteAccess || account.isSuperAdmin) "Activo" else "No incluido",
                    valueColor = if (account.remoteAccess || account.isSuperAdmin) C.ok else C.muted,
                    sub = "Entre a sus MikroTik desde cualquier lugar",
                ) {
                    startActivity(Intent(this@SettingsActivity, RemoteActivity::class.java))
                }
            }
            if (account != null) {
                listRow(
                    "users", "Abonados PPPoE",
                    value = if (account.pppoeLimit > 0) "Hasta ${account.pppoeLimit}" else "Al mes",
                    valueColor = if (account.pppoeLimit > 0) C.ok else C.muted,
                    sub = "Cobros, cortes y avisos de su internet fijo",
                ) {
                    startActivity(Intent(this@SettingsActivity, PppoeActivity::class.java))
                }
            }
            if (account != null) {
                // Three states: enabled or super admin shows "Activa", otherwise shopAllowed shows
                // "En su prueba", otherwise "Al mes". Only the last state uses the muted colour.
                val shopOpen = account.shopEnabled || account.isSuperAdmin
                listRow(
                    "wallet", "Venta en línea",
                    value = if (shopOpen) "Activa" else if (account.shopAllowed) "En su prueba" else "Al mes",
                    valueColor = if (shopOpen || account.shopAllowed) C.ok else C.muted,
                    sub = "Fichas pagadas con Nequi o PSE desde el portal",
                ) {
                    startActivity(Intent(this@SettingsActivity, ShopActivity::class.java))
                }
            }
            if (account != null) {
                listRow(
                    "network", "RADIUS central",
                    value = if (account.radiusEnabled || account.isSuperAdmin) "Activo" else "Pago único",
                    valueColor = if (account.radiusEnabled || account.isSuperAdmin) C.ok else C.muted,
                    sub = "Una ficha para todos sus MikroTik",
                ) {
                    startActivity(Intent(this@SettingsActivity, RadiusActivity::class.java))
                }
            }
            // Plan and WhatsApp support rows are hidden for super admins.
            if (account != null && !account.isSuperAdmin) {
                listRow(
                    "wallet", "Mi plan",
                    value = if (account.subscriptionActive) "Vence ${Fmt.date(account.planExpiresAt)}" else "Vencido",
                    valueColor = if (account.subscriptionActive) C.muted else C.bad,
                    sub = if (account.hasBalance) "Saldo ${Fmt.usd(account.balanceUsd)} · renovar o recargar"
                              else "Renovar, recargar saldo o agregar equipos",
                ) {
                    startActivity(Intent(this@SettingsActivity, BillingActivity::class.java))
                }
                listRow("chat", "Soporte por WhatsApp", sub = "Escríbanos si algo falla") { supportChat() }
            }
            listRow("play", "Guía rápida", sub = "Video y pasos para empezar") {
                startActivity(Intent(this@SettingsActivity, GuideActivity::class.java))
            }
            listRow("shield", "Privacidad y términos", sub = "Políticas, reembolsos y licencias") {
                startActivity(Intent(this@SettingsActivity, LegalActivity::class.java))
            }
        }.margins(top = 12)

        themeCard(b)
        b.card {
            title("Avisos")
            switchRow(
                "Avisarme si un MikroTik se cae",
                "Notificación en este teléfono (se revisa cada 15 min)",
                session.alertsEnabled,
            ) {
                // The flag is stored before Alerts.schedule is called, and this order holds
                // whether the switch is turned on or off.
                session.alertsEnabled = it
                Alerts.schedule(this@SettingsActivity)
            }
            muted("Cuando haya una versión nueva de la app le llega un aviso: tóquelo y se actualiza sin perder nada.", size = 12.5f)
        }
        if (account != null) {
            // lateinit because the fields are assigned inside the card builder and read later,
            // when Guardar is clicked.
            lateinit var fName: EditText
            lateinit var fPhone: EditText
            b.card {
                title("Mi cuenta")
                infoRow("Correo", account.email)

                infoRow("Plan", if (account.subscriptionActive) "Activo" else "Vencido / suspendido", if (account.subscriptionActive) C.ok else C.bad)
                infoRow("Vence", account.planExpiresAt?.let { Fmt.date(it) } ?: "Sin vencimiento")
                infoRow("Equipos", "${account.routersCount} de ${account.maxRouters}")
                space(8)
                fName = labeledField("Nombre del negocio (sale en las fichas)", account.businessName)
                fPhone = labeledField("Teléfono", account.phone, InputType.TYPE_CLASS_PHONE)
                primaryButton("Guardar") {
                    // Name and phone are trimmed before sending. The server's updated account
                    // replaces the cached one and the screen is rebuilt.
                    call({ it.updateMe(AccountUpdate(fName.text.toString().trim(), fPhone.text.toString().trim())) }) { updated ->
                        session.account = updated
                        toast("Datos guardados")
                        render()
                    }
                }
            }
        }

        val print = session.print
        b.card {
            title("Impresion de fichas")
            label("Ancho del papel de la impresora térmica", size = 14f)
            // Chip keys are the strings "58" and "80", and the selected key is the current width
            // as text. Only these two keys exist, so toInt() always gets a number.
            chips(listOf("58" to "58 mm", "80" to "80 mm"), print.paperWidth.toString()) {
                // This copies from session.print rather than the captured print, because switches
                // that don't re-render, like includeQr, can make the captured snapshot out of
                // date.
                session.print = session.print.copy(paperWidth = it.toInt())
                render()
            }
            listRow("ticket", "Diseño de fichas (PDF)",
                value = "${VoucherDesigns.design(print.design).name} · ${VoucherDesigns.palette(print.color).name}",
                sub = "Modelo, color o blanco y negro") {
                startActivity(Intent(this@SettingsActivity, VoucherDesignActivity::class.java))
            }
            switchRow("QR en las fichas por defecto", null, print.includeQr) {
                // This does not call render(); the switch already shows the new state.
                session.print = session.print.copy(includeQr = it)
            }
            // The printer row appears only when a printer name has been saved.
            if (print.printerName.isNotBlank()) {
                infoRow("Impresora Bluetooth", print.printerName)
            }
            val headerField = labeledField("Encabezado del ticket termico", print.header)
            val footerField = labeledField("Pie del ticket termico", print.footer)
            outlineButton("Guardar textos") {
                // Header is cut to 40 characters and footer to 48; a 50-character header keeps its
                // first 40.
                session.print = session.print.copy(
                    header = headerField.text.toString().take(40),
                    footer = footerField.text.toString().take(48),
                )
                toast("Guardado")
            }
        }

        b.card {
            title("Cambiar contraseña")
            // All three fields start empty, so any render() clears what was typed.
            val oldField = labeledField("Contraseña actual", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            val newField = labeledField("Nueva contraseña (min. 8)", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            val rep = labeledField("Repita la nueva contraseña", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            primaryButton("Cambiar contraseña") {
                val np = newField.text.toString()
                // Checks run in order: length first, then match. For example, "abc" gets the
                // minimum-length message even if the repeat differs. Only input that passes both
                // reaches the server.
                when {
                    np.length < 8 -> toast("Mínimo 8 caracteres")
                    np != rep.text.toString() -> toast("Las contraseñas no coinciden")
                    else -> call({ it.changePassword(PasswordChange(oldField.text.toString(), np)) }) { token ->
                        session.saveLogin(token.token, token.account)
                        toast("Contraseña cambiada")
                        render()
                    }
                }
            }
        }

        b.card {
            title("Aplicacion")
            infoRow("Versión", "1.0.23 (23)")
            space(6)
            outlineButton("Buscar actualizaci\u00F3n") {
                // Updater.isNewer decides whether to start the update flow; otherwise the user is
                // told they are up to date.
                call({ it.appLatest() }) { latest ->
                    if (Updater.isNewer(latest)) Updater.start(this@SettingsActivity, latest)
                    else toast("Ya tiene la \u00FAltima versi\u00F3n (1.0.23)")
                }
            }
        }

        if (account != null && account.isSuperAdmin) {
            b.card {
                title("Actualizar la app de todos")
                muted("Publique aquí un APK nuevo. Todas las apps conectadas a su servidor (la suya y la de sus clientes) verán el aviso \"Nueva versión\" y se actualizan con un toque.")
                // A local copy of the property, so the null check below can smart-cast it.
                val p = published
                // A version is shown only when a release exists and is marked available.
                infoRow("Publicada", if (p != null && p.available) "${p.versionName} (${p.versionCode})" else "Ninguna")
                space(6)
                // The picked file comes back through onActivityResult with Updater.REQ_PICK_APK.
                primaryButton("Elegir APK y publicar") { Updater.pickApk(this@SettingsActivity) }
            }
            // carga la versión publicada al entrar (si todavía no se sabe)
            if (published == null) {
                // Failures are ignored, so published stays null and the next render tries again.
                // On success published becomes non-null, so the render() below does not start
                // another fetch.
                call({ it.appLatest() }, onError = {}) { latest ->
                    published = latest
                    render()
                }
            }
        }

        b.outlineButton("Cerrar sesi\u00F3n", color = C.bad) {
            confirm(
                title = "Cerrar sesión",
                message = "Deberá ingresar de nuevo con su correo y contraseña.",
                ok = "Cerrar sesión",
            ) {
                // Alerts are cancelled and the session is cleared first. Then LoginActivity starts
                // in a cleared task, so Back cannot return to signed-in screens.
                Alerts.cancel(this@SettingsActivity)
                session.logout()
                startActivity(Intent(this@SettingsActivity, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                finish()
            }
        }
        // Super admins get no self-deletion link.
        if (account != null && !account.isSuperAdmin) {
            b.linkButton("Eliminar mi cuenta", color = C.bad) { deleteAccount() }
                .margins(10)
        }
        b.space(20)
    }

    /** Pide la contraseña y borra la cuenta del servidor. */
    private fun deleteAccount() {
        // Assigned inside the dialog builder and read in the onOk block.
        lateinit var fPass: EditText
        formDialog("Eliminar mi cuenta", "Eliminar", {
            // The refund warning appears only when the cached account has a balance.
            session.account?.takeIf { it.hasBalance }?.let { account ->
                noticeBox(
                    "Tiene ${Fmt.usd(account.balanceUsd)} de saldo. Si quiere que se lo devuelvan, " +
                        "pídalo por WhatsApp antes de eliminar su cuenta: al eliminarla, el saldo se borra.",
                    C.bad,
                )
                space(6)
            }
            muted(
                "Se borran del servidor su cuenta, sus equipos, lotes de fichas, pagos y plantillas. " +
                    "No se puede deshacer. Sus MikroTik siguen funcionando; para quitarles la conexión " +
                    "use el script de desinstalación de cada equipo antes de eliminar la cuenta."
            )
            space(8)
            fPass = labeledField("Escriba su contraseña para confirmar", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        }) onOk@{
            val pass = fPass.text.toString()
            // An empty password sets a field error and returns false without calling the server.
            if (pass.isEmpty()) {
                fPass.error = "Escriba su contraseña"
                return@onOk false
            }
            // A server failure is shown as an alert. Success follows the logout path but passes
            // EXTRA_MESSAGE so the login screen can explain what happened.
            call({ it.deleteMe(pass) }, onError = { alert("No se pudo eliminar", it) }) {
                Alerts.cancel(this@SettingsActivity)
                session.logout()
                startActivity(
                    Intent(this@SettingsActivity, LoginActivity::class.java)
                        .putExtra(LoginActivity.EXTRA_MESSAGE, "Su cuenta fue eliminada.")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                finish()
            }
            // Returned right after the request starts, before the server answers.
            true
        }
    }

    /** Publicación del APK nuevo: lo recibe el servidor y lo ve toda su base instalada. */
    @Deprecated("API de Activity")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Only a successful APK pick with a URI is handled here; other request codes go only to
        // super.
        if (requestCode == Updater.REQ_PICK_APK && resultCode == RESULT_OK && uri != null) {
            lateinit var fNotes: EditText
            formDialog("Publicar actualización", "Publicar", {
                // Shows the text after the last '/' of the last path segment, e.g.
                // "primary:Download/app.apk" becomes "app.apk". It falls back to "APK" when there
                // is no segment.
                muted("Archivo: ${uri.lastPathSegment?.substringAfterLast('/') ?: "APK"}")
                space(6)
                fNotes = labeledField("Novedades (opcional, las ven sus clientes)", "", hint = "Ej: Instalar MikroTik desde el teléfono")
            }) {
                // The changelog may be empty after trimming; it is sent as is.
                val changelog = fNotes.text.toString().trim()
                scope.launch {
                    setBusy(true)
                    try {
                        val bytes = withContext(Dispatchers.IO) {
                            // A null stream becomes an ApiException, and the generic catch below
                            // shows its message.
                            contentResolver.openInputStream(uri)?.use { it.readBytes() }
                                ?: throw ApiException("No se pudo leer el archivo")
                        }
                        // The uploaded APK returns the release record that the super-admin card
                        // displays after render().
                        val release = api.publishApk(bytes, changelog)
                        published = release
                        // Busy is cleared before the alert on success and also in the error
                        // branch.
                        setBusy(false)
                        alert(
                            "Actualización publicada",
                            "Versión ${release.versionName} (${release.versionCode}) publicada. " +
                                "Las apps con una versión anterior verán el aviso al abrir.",
                        )
                        render()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        setBusy(false)
                        alert("No se pudo publicar", e.message ?: "Error inesperado")
                    }
                }
                // Returned at once; the read and upload continue in the coroutine.
                true
            }
        }
    }

    /** Selector de paleta: cada tarjeta pinta muestras de la propia paleta. */
    private fun themeCard(b: LinearLayout) {
        b.card {
            title("Tema de la app")
            // Each palette gets one row, and the active one is matched by key against
            // Themes.current.
            for (palette in Themes.all) {
                val active = palette.key == Themes.current.key
                row(spacing = 12) {
                    setPadding(dp(8), dp(8), dp(8), dp(8))
                    background = ripple(
                        context,
                        rounded(context, if (active) C.primarySoft else C.surface, 14, if (active) C.primary else C.surface)
                    )
                    isClickable = true
                    // Tapping the palette already in use does nothing.
                    setOnClickListener { if (!active) applyTheme(palette) }

                    // muestra: fondo con una tarjeta encima y el color principal
                    val swatch = FrameLayout(context)
                    // The swatch is 44dp and filled with the palette background. A 26×14dp surface
                    // block sits bottom-left, and a 12dp primary-colour dot sits top-right.
                    swatch.background = rounded(swatch.context, palette.bg, 12, palette.border)
                    val surface = View(swatch.context).apply {
                        background = rounded(context, palette.surface, 6, palette.border)
                    }
                    swatch.addView(surface, FrameLayout.LayoutParams(dp(26), dp(14), Gravity.START or Gravity.BOTTOM).apply {
                        leftMargin = dp(5); bottomMargin = dp(6)
                    })
                    val dot = View(swatch.context).apply {
                        background = rounded(context, palette.primary, 20)
                    }
                    swatch.addView(dot, FrameLayout.LayoutParams(dp(12), dp(12), Gravity.END or Gravity.TOP).apply {
                        topMargin = dp(6); rightMargin = dp(6)
                    })
                    add(swatch, LinearLayout.LayoutParams(dp(44), dp(44)))

                    column {
                        label(palette.name, size = 15f, bold = active)
                        muted(if (palette.dark) "Oscuro" else "Claro", size = 12f)
                    }.also { it.weight(1f) }
                    if (active) pill("En uso", C.primary)
                }.margins(top = 4)
            }
        }
    }

    private fun applyTheme(palette: Palette) {
        // The key is saved to session before Themes.apply, and the back stack is rebuilt after
        // that.
        session.theme = palette.key
        Themes.apply(palette.key)
        // recrea las pantallas de la pila para que pinten con la nueva paleta
        startActivities(arrayOf(
            Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK),
            Intent(this, SettingsActivity::class.java),
        ))
        // startActivities puts HomeActivity in a cleared task with a new SettingsActivity on top,
        // so the user lands back on settings. This old instance is then closed.
        finish()
    }

    /** Abre WhatsApp con el número de soporte del servidor. */
    private fun supportChat(): Job =
        call({ it.info() }) { info -> WhatsApp.support(this, info.supportWhatsapp) }
}
