/*
 * Shows the router setup script fetched for routerId and offers automatic install, manual copy or
 * share, and a connection check. onCreate renders a loading state and then starts load. Every
 * later change to script, error, check or showUninstall is followed by render, which rebuilds the
 * whole screen from those fields. The check result decides whether the link to the router screen
 * appears.
 */
package com.obnelor.hotspot.ui

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.obnelor.hotspot.data.CheckResult
import com.obnelor.hotspot.data.SetupScript

import kotlinx.coroutines.Job

class ScriptActivity : BaseActivity() {
    /**
     * Read from the router_id extra, and stays 0 when the extra is absent.
     */
    private var routerId = 0
    private var script: SetupScript? = null
    /**
     * Null until the user taps the verify button and the check call returns.
     */
    private var check: CheckResult? = null
    private var error: String? = null
    private var showUninstall = false

    companion object {
        const val EXTRA_NEW = "new"

        /**
         * Wraps the text in a vertical and a horizontal scroll view, so long script lines scroll
         * sideways instead of wrapping, inside a box fixed at 300 dp tall.
         */
        fun codeBox(parent: LinearLayout, text: String) {
            val context = parent.context
            val scroll = ScrollView(context)
            val horizontal = HorizontalScrollView(context)
            val code = TextView(context).apply {
                this.text = text
                typeface = Typeface.MONOSPACE
                textSize = 11f
                setTextColor(C.text)
                setTextIsSelectable(true)
                setPadding(context.dp(12), context.dp(12), context.dp(12), context.dp(12))
            }
            horizontal.addView(code)
            scroll.addView(horizontal)
            scroll.background = rounded(context, C.surface2, 14, C.border)
            parent.add(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, context.dp(300))).margins(top = 10)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        routerId = intent.getIntExtra("router_id", 0)
        setupBar("Conectar equipo")
        // Rendering before load starts shows the loading text while the script is fetched.
        render()
        load()
    }

    /**
     * On failure the message is kept and the screen is redrawn with its error box; on success the
     * error is cleared so the retry box disappears.
     */
    private fun load(): Job = call({ it.script(routerId) }, { error = it; render() }) {
        script = it
        error = null
        render()
    }

    private fun render() {
        val body = newScrollBody()
        // Tapping retry on the error box calls load again.
        error?.let { body.errorBox(it) { load() } }
        // Nothing to show yet: either still loading or only the error box.
        val current = script ?: run {
            if (error == null) body.muted("Cargando script...")
            return
        }

        body.card {
            title("Automático desde este teléfono")
            muted("Conecte el teléfono al WiFi o red LAN del MikroTik y la app lo busca e instala todo. No necesita Winbox.")
            space(6)
            primaryButton("Instalar desde este teléfono") {
                startActivity(Intent(this@ScriptActivity, DiscoverActivity::class.java).putExtra("router_id", routerId))
            }
        }

        body.card {
            title("Manual con Winbox")
            label("1. Abra Winbox y entre a su MikroTik.")
            label("2. Abra New Terminal.")
            label("3. Toque Copiar script, pegue TODO en la terminal y presione Enter.")
            label("4. Espere el mensaje \"EXAMPLENET: listo\" y toque Verificar conexión.")
            space(6)
            // Only scripts flagged as needing RouterOS 7 get the warning about switching VPN type.
            if (current.requiresV7) {
                label("WireGuard necesita RouterOS 7. Si su equipo tiene RouterOS 6, cambie a SSTP u OpenVPN desde el menú del equipo.", 13f, C.warn)
            }
            muted("El script solo agrega elementos marcados EXAMPLENET: no cambia su hotspot, su red ni sus usuarios.")
        }
        body.row {
            primaryButton("Copiar script") { copy("Script Examplenet", current.script) }.weight(1f)
            outlineButton("Compartir") { shareText("Script Examplenet", current.script) }.weight(1f)
        }.margins(top = 10)
        codeBox(body, current.script)
        check?.let { result ->
            body.card {
                label(if (result.ok) "Equipo conectado" else "Aún no conecta", 16f, if (result.ok) C.ok else C.bad, true)
                // When the result is ok but info is null, only the heading shows; a failed result
                // with no error text shows an empty line.
                if (result.ok) result.info?.let {
                    muted("${it.identity}  |  RouterOS ${it.version}  |  ${it.boardName}")
                } else {
                    muted(result.error ?: "")
                    muted("Si acaba de pegar el script espere unos 20 segundos. Revise que el equipo tenga internet y la hora correcta.")
                }
                result.warning?.let { label(it, 13f, C.warn) }
            }
        }
        body.primaryButton(if (isBusy) "Verificando..." else "Verificar conexión") {
            // Taps while busy are ignored, and the label above switches to show the wait.
            if (!isBusy) call({ it.check(routerId) }) { check = it; render() }
        }.margins(top = 8)
        // A null check compares false here, so the button appears only after a successful
        // verification.
        if (check?.ok == true) {
            body.outlineButton("Ir al equipo") {
                startActivity(Intent(this, RouterActivity::class.java).putExtra(RouterActivity.EXTRA_ID, routerId))
                // Finishing here keeps back navigation from returning to the setup script.
                finish()
            }.margins(top = 8)
        }
        body.linkButton(if (showUninstall) "Ocultar script de desinstalación" else "Ver script para desinstalar", C.muted) {
            showUninstall = !showUninstall; render()
        }
        if (showUninstall) {
            body.muted("Quita la VPN, el usuario API y el borrado automático. No borra planes ni fichas.")
            body.outlineButton("Copiar desinstalador") { copy("Desinstalar Examplenet", current.uninstallScript) }.margins(top = 8)
            codeBox(body, current.uninstallScript)
        }
    }
}
