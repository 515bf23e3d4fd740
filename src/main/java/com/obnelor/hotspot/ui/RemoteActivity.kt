/*
 * Shows the remote-access screen from a single RemoteOverview fetched through call, keeping either
 * that data or the last error and rebuilding the whole scroll body from them. When remote access
 * is off, render draws only a plan card. Otherwise it draws three sections: VPN devices, routers
 * reachable through the tunnel, and private networks mapped into the VPN. The add dialogs check
 * their input, send one request, then open the new device's screen or reload; removing a network
 * also reloads.
 */
package com.obnelor.hotspot.ui

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import com.obnelor.hotspot.data.PoolInfo
import com.obnelor.hotspot.data.PoolRequest
import com.obnelor.hotspot.data.RemoteOverview
import com.obnelor.hotspot.util.Fmt

/** Acceso remoto por VPN: dispositivos, lista de equipos para Winbox/app y redes privadas detrás del MikroTik. */
class RemoteActivity : BaseActivity() {
    /**
     * Last overview received. A later failed load leaves it in place, so the error box is drawn
     * above the old content.
     */
    private var data: RemoteOverview? = null
    /**
     * Message from the last failed load. A successful load clears it, and while data is null it
     * takes the place of the loading text.
     */
    private var error: String? = null

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setupBar("Acceso remoto", "Sus MikroTik desde cualquier lugar")
        menuActions = listOf(MenuAction("Actualizar") { load() })
        load()
    }

    override fun onRestart() {
        super.onRestart()
        load() // refrescar al volver a la pantalla
    }

    /**
     * On failure this stores the message and redraws; on success it stores the data, clears the
     * error and redraws. Data is not reset before the request, so the previous content stays on
     * screen while reloading.
     */
    private fun load() = call({ it.remote() }, { error = it; render() }) {
        data = it; error = null; render()
    }

    /**
     * A fresh scroll body is created on every call, so all views are rebuilt from data and error
     * rather than updated in place.
     */
    private fun render() {
        val b = newScrollBody()
        error?.let { b.errorBox(it) { load() } }
        val d = data
        // Before any data arrives: only the error box if the load failed, otherwise the loading
        // text.
        if (d == null) {
            if (error == null) b.muted("Cargando...")
            return
        }
        // With remote access disabled, only the card linking to billing is drawn and every section
        // below is skipped.
        if (!d.enabled) {
            b.card {
                row(spacing = 12) {
                    iconView("lock", C.primary, 24)
                    label("Acceso remoto por VPN", 17f, bold = true).weight(1f)
                }
                space(8)
                muted("Conecte su teléfono o su PC a la VPN y entre a sus MikroTik con Winbox, la app MikroTik o el navegador, desde cualquier red. También puede entrar a IPs privadas detrás del MikroTik (antenas, cámaras, clientes) con las redes privadas.")
                space(12)
                primaryButton("Activar en Mi plan", icon = "wallet") {
                    startActivity(Intent(this@RemoteActivity, BillingActivity::class.java))
                }
            }
            return
        }

        // --- DISPOSITIVOS (su propia VPN por dispositivo) ---
        b.sectionHeader("Mis dispositivos",
            if (d.clients.size < d.maxClients) "Agregar" else null) { addDevice(d) }
        // The header's Agregar action appears only while the client count is below maxClients, but
        // this empty-state card offers addDevice whenever there are no clients at all.
        if (d.clients.isEmpty()) {
            b.card {
                muted("Agregue su teléfono o su PC. Cada uno recibe su propia VPN (WireGuard recomendado).")
                space(10)
                primaryButton("Agregar dispositivo", icon = "plus") { addDevice(d) }
            }
        } else {
            b.group {
                d.clients.forEach { c ->
                    listRow("lock", c.name, value = "${Fmt.vpnName(c.kind)} · ${c.tunnelIp}") {
                        startActivity(Intent(this@RemoteActivity, RemoteDeviceActivity::class.java)
                            .putExtra(RemoteDeviceActivity.EXTRA_ID, c.id))
                    }
                }
            }
        }

        // --- SUS MIKROTIK POR LA VPN ---
        b.sectionHeader("Sus MikroTik por la VPN")
        b.muted("Con la VPN encendida abra Winbox, la app MikroTik o el navegador y escriba la IP del equipo. Entre con su usuario y contraseña de siempre. Toque una IP para copiarla.", 12.5f).margins(
            top = 8, bottom = 4)
        if (d.routers.isEmpty()) b.empty("Todavía no tiene equipos.")
        else b.group {
            // Tapping a router row copies its tunnel IP instead of opening anything.
            d.routers.forEach { r ->
                listRow("router", r.name, r.tunnelIp, C.text,
                    routerStatus(r.status).first, false) { copy("IP de ${r.name}", r.tunnelIp) }
            }
        }

        // --- REDES PRIVADAS (IPs detrás del MikroTik) ---
        b.sectionHeader("Redes privadas",
            if (d.pools.size < d.maxPools && d.routers.isNotEmpty()) "Agregar" else null) { addPool(d) }
        b.muted("Para entrar a equipos detrás de un MikroTik (antenas, cámaras, clientes). Cada red recibe un bloque propio en la VPN, así no choca con otras redes iguales.", 12.5f).margins(
            top = 8, bottom = 4)
        // The Agregar action in the header above needs both room under maxPools and at least one
        // router, because addPool starts from the first router.
        d.pools.forEach { p -> poolCard(b, p) }
        // No pools and maxPools of 0 shows the billing link; no pools with some allowance shows
        // plain empty text; existing pools show only their cards.
        if (d.pools.isEmpty() && d.maxPools == 0) {
            b.card {
                muted("Su plan no incluye redes privadas.")
                linkButton("Agregar en Mi plan") {
                    startActivity(Intent(this@RemoteActivity, BillingActivity::class.java))
                }
            }
        } else if (d.pools.isEmpty()) {
            b.empty("Sin redes privadas todavía.")
        }
    }

    private fun poolCard(b: LinearLayout, p: PoolInfo) {
        b.card {
            row {
                column {
                    label(p.name.ifBlank { p.realNet }, 16f, bold = true)
                    muted(p.routerName, 12.5f)
                }.weight(1f)
                val (txt, color) = poolStatus(p.status)
                pill(txt, color)
            }
            space(8)
            infoRow("Red real", p.realNet)
            infoRow("Desde la VPN", p.virtualNet, C.primary)
            space(4)
            muted("Ejemplo: para entrar a ${p.example.real} use ${p.example.virtual}", 12.5f)
            // The last error is shown only for a pool whose status is not "active" and only when
            // the error text is non-blank.
            if (p.status != "active" && p.lastError.isNotBlank())
                muted(p.lastError, 12f).setTextColor(C.warn)
            row(spacing = 16) {
                linkButton("Copiar ${p.example.virtual}") { copy("IP", p.example.virtual) }
                linkButton("Quitar", C.bad) {
                    confirm("Quitar red", "Se quitan las reglas de esta red en el MikroTik. No se toca nada más.", "Quitar", danger = true) {
                        // The delete request runs only after the danger confirmation; on success
                        // the screen reloads and the card disappears.
                        call({ it.deletePool(p.id) }, onOk = { toast("Red quitada"); load() })
                    }
                }
            }.margins(top = 6, bottom = 6, start = 6, end = 6)
        }
    }

    private fun addDevice(d: RemoteOverview) {
        lateinit var fName: EditText
        // Defaults to "wireguard" when it is offered, otherwise to the first offered kind, and to
        // "wireguard" again if the list is empty.
        var kind = if (d.kinds.contains("wireguard")) "wireguard" else d.kinds.firstOrNull() ?: "wireguard"
        formDialog("Nuevo dispositivo", "Crear", {
            fName = labeledField("Nombre", "", hint = "Mi teléfono, PC oficina...")
            // The selector appears only with two or more kinds; any kind other than "wireguard" is
            // labelled OpenVPN.
            if (d.kinds.size > 1) {
                label("Tipo de VPN", 13f, C.muted).margins(top = 6, bottom = 2)
                segmented(d.kinds.map { it to (if (it == "wireguard") "WireGuard (recomendado)" else "OpenVPN") }, kind) { kind = it }
                muted("WireGuard es más rápido y estable. Use OpenVPN solo si su teléfono o red no permite WireGuard.", 12f).margins(top = 6, bottom = 6, start = 6, end = 6)
            }
        }) {
            val name = fName.text.toString().trim()
            // An empty or whitespace-only name shows a toast and returns false without calling the
            // server.
            if (name.isEmpty()) { toast("Escriba un nombre"); return@formDialog false }
            // Nothing is reloaded here; onRestart reloads the list when the user comes back from
            // the device screen.
            call({ it.addRemoteClient(name, kind) }, onOk = { c ->
                startActivity(Intent(this@RemoteActivity, RemoteDeviceActivity::class.java)
                    .putExtra(RemoteDeviceActivity.EXTRA_ID, c.id))
            })
            // True is returned as soon as the request starts, before its result is known.
            true
        }
    }

    private fun addPool(d: RemoteOverview) {
        // Needs a non-empty router list, and the Agregar action is only offered when that holds;
        // spinner index 0 matches this default.
        var router = d.routers.first().id
        lateinit var fNet: EditText
        lateinit var fName: EditText
        formDialog("Nueva red privada", "Agregar", {
            label("Equipo", 13f, C.muted).margins(top = 6, bottom = 2)
            spinner(d.routers.map { it.name }, 0) { router = d.routers[it].id }
            space(10)
            fNet = labeledField("Red detrás del MikroTik", "", hint = "192.168.88.0/24",
                help = "La red de sus antenas, cámaras o clientes, con su tamaño (/24, /22...).")
            fName = labeledField("Nombre (opcional)", "", hint = "Antenas sector norte")
        }) {
            val net = fNet.text.toString().trim()
            if (!net.matches(Regex("""^\d{1,3}(\.\d{1,3}){3}/\d{1,2}$"""))) {
                toast("Escriba la red así: 192.168.88.0/24"); return@formDialog false
            }
            // The name may be sent empty, in which case poolCard falls back to the real network.
            // The toast differs depending on whether the server returns the pool as "active".
            call({ it.addPool(PoolRequest(router, fName.text.toString().trim(), net)) }, onOk = { p ->
                toast(if (p.status == "active") "Red lista: use ${p.virtualNet}" else "Red creada; se aplicará cuando el equipo esté en línea")
                load()
            })
            true
        }
    }
}
