/*
 * Screen that collects a device name and a VPN type, asks the server to create the router, then
 * opens its script screen. render() rebuilds the whole view on each change, so the state lives in
 * the fields. The typed name is copied into name before each rebuild so that it survives. The
 * server's info reply may narrow the offered VPN types after the first render.
 */
package com.obnelor.hotspot.ui

import android.content.Intent
import android.os.Bundle

class AddRouterActivity : BaseActivity() {
    private var vpn = "wireguard"
    private var name = ""
    /**
     * Starts as every key in VPN_OPTIONS, so all cards show until info answers.
     */
    private var enabled = VPN_OPTIONS.map { it.key }
    private var error: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupBar("Agregar equipo")
        render()
        // Restrict the offered VPN types to the ones the server reports, if any
        call({ it.info() }, {}) { info ->
            enabled = info.vpnTypes.ifEmpty { enabled }
            if (vpn !in enabled) vpn = enabled.first()
            render()
        }
    }

    private fun render() {
        val root = newScrollBody()

        val fName = root.labeledField("Nombre del equipo", name, hint = "Ej: Torre Centro, Local Plaza")

        root.title("Tipo de conexión VPN")
        root.muted("El equipo se conecta a nuestro servidor por su propio tunel privado, aunque no tenga IP publica. El tunel solo se usa para administrar el hotspot; su internet no pasa por el servidor.").margins(top = 10)

        VPN_OPTIONS.filter { it.key in enabled }.forEach { opt ->
            val selected = opt.key == vpn
            // Saves the typed text before render() replaces the field.
            root.card(onClick = { name = fName.text.toString(); vpn = opt.key; render() }) {
                background = rounded(context, if (selected) C.primarySoft else C.surface, 16, if (selected) C.primary else C.border, if (selected) 2 else 1)
                label((if (selected) "(*)  " else "( )  ") + opt.title, 16f, bold = true)
                muted(opt.detail)
            }
        }

        error?.let { root.errorBox(it) }
        root.primaryButton("Crear y obtener script") {
            name = fName.text.toString().trim()
            if (name.isEmpty()) {
                error = "Escriba un nombre para el equipo"
                render()
                return@primaryButton
            }
            // Returns without calling createRouter while isBusy is true.
            if (isBusy) return@primaryButton
            // A failure message is stored in error and shown by errorBox on the rebuild.
            call({ it.createRouter(name, vpn) }, { error = it; render() }) { router ->
                startActivity(
                    Intent(this, ScriptActivity::class.java)
                        .putExtra("router_id", router.id)
                        .putExtra(ScriptActivity.EXTRA_NEW, true),
                )
                // Closing this screen means going back from the script screen skips the form.
                finish()
            }
        }
    }
}
