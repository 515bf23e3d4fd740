/*
 * Builds the sign-in and account-creation screen in code, and rebuilds the whole view through
 * render() whenever the mode, the error or the server info changes. onCreate takes any incoming
 * message as the error, renders once, then fetches server info, which renders again whether it
 * succeeds or fails. Typed values are copied into activity properties before each rebuild so they
 * survive it, but the password fields always start empty. A successful login or registration saves
 * the token and account in the session and opens HomeActivity on a cleared task. Seven taps on the
 * logo reveal a field that changes session.server and reloads the info.
 */
package com.obnelor.hotspot.ui

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.obnelor.hotspot.R
import com.obnelor.hotspot.data.RegisterRequest
import com.obnelor.hotspot.data.ServerInfo

/** Inicio de sesión y creación de cuenta. */
class LoginActivity : BaseActivity() {

    /**
     * Stays null until loadInfo succeeds and is set back to null on failure, so the brand,
     * registration link and support options fall back to their defaults.
     */
    private var info: ServerInfo? = null
    private var error: String? = null
    private var registerMode = false
    private var editServer = false
    /**
     * Counts taps across rebuilds, because render never resets it; only the seventh tap resets it
     * to 0.
     */
    private var logoTaps = 0
    // Campos conservados entre reconstrucciones de pantalla (cambiar de modo, abrir links…).
    private var email = ""
    /**
     * Business and phone are only refreshed from their fields in register mode, since those fields
     * are null in login mode.
     */
    private var business = ""
    private var phone = ""
    /**
     * Written directly by the checkbox callback, so it survives rebuilds without going through
     * saveFields.
     */
    private var acceptTerms = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideTopBar()
        // Null when the intent has no such extra, so no error box is shown.
        error = intent.getStringExtra(EXTRA_MESSAGE)
        render()
        // Rendering before the request shows the screen at once with the fallback brand; loadInfo
        // then renders again.
        loadInfo()
    }

    private fun loadInfo() {
        // On failure the old info is dropped, so after a server change the previous server's brand
        // and flags don't carry over.
        call({ api -> api.info() }, { info = null; render() }) { data -> info = data; render() }
    }

    private fun render() {
        newScrollBody(24).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            space(24)
            // Logo de la app; tocarlo 7 veces abre la edición del servidor.
            val logo = ImageView(this@LoginActivity)
            logo.setImageResource(R.mipmap.ic_launcher)
            logo.background = GradientDrawable().apply {
                cornerRadius = logo.dp(26).toFloat()
                setColor(C.ink)
            }
            logo.clipToOutline = true
            logo.contentDescription = info?.brandName ?: "Fichanet"
            logo.setOnClickListener {
                logoTaps++
                if (logoTaps >= 7) { logoTaps = 0; editServer = true; render() } // puerta discreta para cambiar servidor
            }
            add(logo, LinearLayout.LayoutParams(this@LoginActivity.dp(92), this@LoginActivity.dp(92)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            })
            space(12)
            label(info?.brandName ?: "Fichanet", 26f, bold = true).gravity = Gravity.CENTER
            muted("Hotspot y fichas para MikroTik", 15f).gravity = Gravity.CENTER
            space(20)
            // Referencias a los campos, rellenadas según el modo.
            lateinit var fEmail: EditText; var fBusiness: EditText? = null; var fPhone: EditText? = null
            lateinit var fPass: EditText; var fRepeat: EditText? = null
            if (registerMode) {
                title("Crear cuenta")
                muted("Su cuenta es privada: sus equipos, planes y fichas solo los ve usted.")
                    .margins(top = 12)
                fBusiness = labeledField("Nombre de su negocio / WISP", business)
                fEmail = labeledField("Correo", email, android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                fPhone = labeledField("WhatsApp con código de país (opcional)", phone,
                    android.text.InputType.TYPE_CLASS_PHONE, "+58 424 1234567")
                fPass = labeledField("Contraseña (mínimo 8)", "",
                    android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD)
                fRepeat = labeledField("Repita la contraseña", "",
                    android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD)
                // Aceptación de términos y privacidad (requerida para crear la cuenta).
                row(false, 6) {
                    checkbox(acceptTerms) { acceptTerms = it }.setContentDescription("Acepto los términos y la política de privacidad")
                    label("Acepto los Términos y condiciones y la Política de privacidad", 13.5f, C.text2).weight(1f)
                }
                row {
                    linkButton("Ver términos") { Legal.open(this@LoginActivity, "/legal/terminos") }
                    linkButton("Ver privacidad") { Legal.open(this@LoginActivity, "/legal/privacidad") }
                }.margins(top = 6)
            } else {
                fEmail = labeledField("Correo", email, android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                fPass = labeledField("Contraseña", "",
                    android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD)
            }
            // The error stays until a mode switch or server change clears it, or showError
            // replaces it.
            error?.let { errorBox(it) }

            primaryButton(if (registerMode) "Crear cuenta" else "Ingresar") {
                email = fEmail.text.toString().trim()
                // The elvis keeps the previous value when the field isn't on screen.
                business = fBusiness?.text?.toString()?.trim() ?: business
                phone = fPhone?.text?.toString()?.trim() ?: phone
                val pass = fPass.text.toString()
                if (registerMode) {
                    val repeat = fRepeat?.text?.toString() ?: ""
                    // The first failing check wins; for example, business "A" with an email
                    // lacking "@" reports only the business name.
                    when {
                        business.length < 2 -> showError("Escriba el nombre de su negocio")
                        // This check only requires an "@" to be present.
                        !email.contains("@") -> showError("Correo inválido")
                        pass.length < 8 -> showError("La contraseña debe tener al menos 8 caracteres")
                        pass != repeat -> showError("Las contraseñas no coinciden")
                        !acceptTerms -> showError("Para crear la cuenta acepte los Términos y la Política de privacidad")
                        else -> call({ it.register(RegisterRequest(business, email, pass, phone)) }, { m -> showError(m) }) { data ->
                            session.saveLogin(data.token, data.account); goHome()
                        }
                    }
                } else {
                    // The password isn't trimmed, but isBlank still rejects one made only of
                    // spaces.
                    if (email.isBlank() || pass.isBlank()) showError("Escriba su correo y contraseña")
                    else call({ it.login(email, pass) }, { m -> showError(m) }) { data ->
                        session.saveLogin(data.token, data.account); goHome()
                    }
                }
            }

            space(4)
            if (registerMode) {
                linkButton("Ya tengo cuenta: ingresar") {
                    saveFields(fEmail, fBusiness, fPhone); registerMode = false; error = null; render()
                }
            } else if (info?.registrationOpen != false) {
                // With trialDays 15 this reads "Crear cuenta nueva (15 días de prueba)"; with no
                // info it has no suffix.
                linkButton("Crear cuenta nueva" + (info?.let { " (${it.trialDays} días de prueba)" } ?: "")) {
                    saveFields(fEmail, fBusiness, fPhone); registerMode = true; error = null; render()
                }
            }
            linkButton("¿Cómo funciona? Ver la guía (video)", C.muted) {
                // Typed values are saved first so a later rebuild still shows them.
                saveFields(fEmail, fBusiness, fPhone); startActivity(Intent(this@LoginActivity, GuideActivity::class.java))
            }

            // Servidor: oculto por defecto; se abre tocando el logo 7 veces.
            space(16)
            if (editServer) {
                // Prefilled with the current session server so it can be edited in place.
                val serverField = labeledField("Servidor (soporte)", session.server,
                    android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI,
                    help = "Solo si soporte se lo pide (https://...)")
                outlineButton("Usar este servidor") {
                    saveFields(fEmail, fBusiness, fPhone)
                    // The value is stored trimmed, and the info is then reloaded from the new
                    // server.
                    session.server = serverField.text.toString().trim(); editServer = false; error = null
                    render(); loadInfo()
                }
                linkButton("Volver al servidor de fábrica", C.muted) {
                    saveFields(fEmail, fBusiness, fPhone); session.server = ""; editServer = false; error = null
                    render(); loadInfo()
                }
            }

            // ¿No puede entrar? Canal de soporte directo (WhatsApp con su correo ya escrito).
            val waNum = info?.supportWhatsapp?.ifBlank { null }
            if (waNum != null) {
                linkButton("¿Problemas para entrar? Escríbanos por WhatsApp", C.muted) {
                    // This uses the last saved email, not the live field text, so text typed since
                    // the last save isn't included.
                    val who = email.takeIf { it.isNotBlank() }?.let { "\nCorreo: $it" } ?: ""
                    WhatsApp.open(this@LoginActivity, WhatsApp.link(waNum, "Hola, necesito ayuda para entrar a Fichanet.$who"))
                }.gravity = Gravity.CENTER
            } else info?.supportContact?.ifBlank { null }?.let {
                muted("Soporte: $it").gravity = Gravity.CENTER
            }
        }
    }

    /**
     * Email is trimmed here but business and phone are not; the primary button trims all three
     * before using them.
     */
    private fun saveFields(e: EditText, bz: EditText?, ph: EditText?) {
        email = e.text.toString().trim(); bz?.let { business = it.text.toString() }; ph?.let { phone = it.text.toString() }
    }

    /**
     * Each error rebuilds the screen, which also clears both password fields.
     */
    private fun showError(msg: String) { error = msg; render() }
    /**
     * Clearing the task plus finish() means Back from HomeActivity can't return to this screen.
     */
    private fun goHome() { startActivity(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)); finish() }

    /**
     * Intent extra read in onCreate and shown as the initial error.
     */
    companion object { const val EXTRA_MESSAGE = "message" }
}
