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
    private var data: RemoteOverview? = null
    private var error: String? = null

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setupBar("Acceso remoto", "Sus MikroTik desde cualquier lugar")
        setMenuActions(listOf(MenuAction("Actualizar") { load() }))
        load()
    }

    override fun onRestart() {
        super.onRestart()
        // Reloads after returning from device details or billing, where clients or the plan may
        // have changed.
        load() // refrescar al volver a la pantalla
    }

    /**
     * A failure keeps the previous data, so the error box is drawn above the last good overview. A
     * success clears the error.
     */
    private fun load() = call({ it.remote() }, { error = it; render() }) {
        data = it; error = null; render()
    }

    private fun render() {
        val b = newScrollBody()
        error?.let { errorBox(b, it) { load() } }
        val d = data
        if (d == null) {
            // "Cargando..." shows only on the first load; once an error exists, the error box
            // replaces it.
            if (error == null) muted(b, "Cargando...")
            return
        }
        // Without the feature, only the activation card is drawn and every section below is
        // skipped.
        if (!d.enabled) {
            card(b) {
                row(this, gap = 12) {
                    iconView(this, "lock", C.primary, 24)
                    weight(label(this, "Acceso remoto por VPN", 17f, bold = true), 1f)
                }
                space(this, 8)
                muted(this, "Conecte su teléfono o su PC a la VPN y entre a sus MikroTik con Winbox, la app MikroTik o el navegador, desde cualquier red. También puede entrar a IPs privadas detrás del MikroTik (antenas, cámaras, clientes) con las redes privadas.")
                space(this, 12)
                primaryButton(this, "Activar en Mi plan", icon = "wallet") {
                    startActivity(Intent(this@RemoteActivity, BillingActivity::class.java))
                }
            }
            return
        }

        // --- DISPOSITIVOS (su propia VPN por dispositivo) ---
        sectionHeader(b, "Mis dispositivos",
            if (d.clients.size < d.maxClients) "Agregar" else null) { addDevice(d) }
        if (d.clients.isEmpty()) {
            card(b) {
                muted(this, "Agregue su teléfono o su PC. Cada uno recibe su propia VPN (WireGuard recomendado).")
                space(this, 10)
                primaryButton(this, "Agregar dispositivo", icon = "plus") { addDevice(d) }
            }
        } else {
            group(b) {
                d.clients.forEach { c ->
                    listRow(this, "lock", c.name, trailing = "${Fmt.vpnName(c.kind)} · ${c.tunnelIp}") {
                        startActivity(Intent(this@RemoteActivity, RemoteDeviceActivity::class.java)
                            .putExtra("remote_client_id", c.id))
                    }
                }
            }
        }

        // --- SUS MIKROTIK POR LA VPN ---
        sectionHeader(b, "Sus MikroTik por la VPN")
        margins(muted(b, "Con la VPN encendida abra Winbox, la app MikroTik o el navegador y escriba la IP del equipo. Entre con su usuario y contraseña de siempre. Toque una IP para copiarla.", 12.5f),
            top = 8, bottom = 4)
        if (d.routers.isEmpty()) empty(b, "Todavía no tiene equipos.")
        else group(b) {
            d.routers.forEach { r ->
                listRow(this, "router", r.name, r.tunnelIp, C.text,
                    routerStatus(r.status).first, false) { copy("IP de ${r.name}", r.tunnelIp) }
            }
        }

        // --- REDES PRIVADAS (IPs detrás del MikroTik) ---
        sectionHeader(b, "Redes privadas",
            if (d.pools.size < d.maxPools && d.routers.isNotEmpty()) "Agregar" else null) { addPool(d) }
        margins(muted(b, "Para entrar a equipos detrás de un MikroTik (antenas, cámaras, clientes). Cada red recibe un bloque propio en la VPN, así no choca con otras redes iguales.", 12.5f),
            top = 8, bottom = 4)
        d.pools.forEach { p -> poolCard(b, p) }
        // The "not in plan" card needs both no pools and a zero limit, so existing pools on a
        // zero-limit plan still list normally.
        if (d.pools.isEmpty() && d.maxPools == 0) {
            card(b) {
                muted(this, "Su plan no incluye redes privadas.")
                linkButton(this, "Agregar en Mi plan") {
                    startActivity(Intent(this@RemoteActivity, BillingActivity::class.java))
                }
            }
        } else if (d.pools.isEmpty()) {
            empty(b, "Sin redes privadas todavía.")
        }
    }

    private fun poolCard(b: LinearLayout, p: PoolInfo) {
        card(b) {
            row(this) {
                weight(column(this) {
                    // An unnamed pool is titled by its real network.
                    label(this, p.name.ifBlank { p.realNet }, 16f, bold = true)
                    muted(this, p.routerName, 12.5f)
                }, 1f)
                val (txt, color) = poolStatus(p.status)
                pill(this, txt, color)
            }
            space(this, 8)
            infoRow(this, "Red real", p.realNet)
            infoRow(this, "Desde la VPN", p.virtualNet, C.primary)
            space(this, 4)
            muted(this, "Ejemplo: para entrar a ${p.example.real} use ${p.example.virtual}", 12.5f)
            // A stored error is shown only while the pool is not "active", so an old failure
            // disappears once it applies.
            if (p.status != "active" && p.lastError.isNotBlank())
                muted(this, p.lastError, 12f).setTextColor(C.warn)
            margins(row(this, gap = 16) {
                linkButton(this, "Copiar ${p.example.virtual}") { copy("IP", p.example.virtual) }
                linkButton(this, "Quitar", C.bad) {
                    confirm(this@RemoteActivity, "Quitar red", "Se quitan las reglas de esta red en el MikroTik. No se toca nada más.", "Quitar", destructive = true) {
                        // Reloads after deletion so the pool count and the "Agregar" action are
                        // updated.
                        call({ it.deletePool(p.id) }, onOk = { toast("Red quitada"); load() })
                    }
                }
            }, all = 6)
        }
    }

    private fun addDevice(d: RemoteOverview) {
        // Assigned inside the form builder, which must run before the submit callback reads it.
        lateinit var fName: EditText
        // Prefers WireGuard when offered, otherwise the first offered kind; an empty kinds list
        // still falls back to "wireguard".
        var kind = if (d.kinds.contains("wireguard")) "wireguard" else d.kinds.firstOrNull() ?: "wireguard"
        formDialog(this, "Nuevo dispositivo", "Crear", {
            fName = labeledField(this, "Nombre", "", placeholder = "Mi teléfono, PC oficina...")
            if (d.kinds.size > 1) {
                margins(label(this, "Tipo de VPN", 13f, C.muted), top = 6, bottom = 2)
                segmented(this, d.kinds.map { it to (if (it == "wireguard") "WireGuard (recomendado)" else "OpenVPN") }, kind) { kind = it }
                margins(muted(this, "WireGuard es más rápido y estable. Use OpenVPN solo si su teléfono o red no permite WireGuard.", 12f), all = 6)
            }
        }) {
            val name = fName.text.toString().trim()
            // A blank name returns false and shows a toast without sending anything.
            if (name.isEmpty()) { toast("Escriba un nombre"); return@formDialog false }
            call({ it.addRemoteClient(name, kind) }, onOk = { c ->
                startActivity(Intent(this@RemoteActivity, RemoteDeviceActivity::class.java)
                    .putExtra("remote_client_id", c.id))
            })
            // Returns true as soon as the request is started, without waiting for its result.
            true
        }
    }

    private fun addPool(d: RemoteOverview) {
        // Never empty here: the "Agregar" action that leads to this dialog is only offered when
        // routers is not empty. It starts on the first router to match spinner index 0.
        var router = d.routers.first().id
        lateinit var fNet: EditText
        lateinit var fName: EditText
        formDialog(this, "Nueva red privada", "Agregar", {
            margins(label(this, "Equipo", 13f, C.muted), top = 6, bottom = 2)
            // The spinner index maps straight into routers because the labels are built from that
            // list in the same order.
            spinner(this, d.routers.map { it.name }, 0) { router = d.routers[it].id }
            space(this, 10)
            fNet = labeledField(this, "Red detrás del MikroTik", "", placeholder = "192.168.88.0/24",
                help = "La red de sus antenas, cámaras o clientes, con su tamaño (/24, /22...).")
            fName = labeledField(this, "Nombre (opcional)", "", placeholder = "Antenas sector norte")
        }) {
            val net = fNet.text.toString().trim()
            if (!net.matches(Regex("""^\d{1,3}(\.\d{1,3}){3}/\d{1,2}$"""))) {
                toast("Escriba la red así: 192.168.88.0/24"); return@formDialog false
            }
            call({ it.addPool(PoolRequest(router, fName.text.toString().trim(), net)) }, onOk = { p ->
                toast(if (p.status == "active") "Red lista: use ${p.virtualNet}" else "Red creada; se aplicará cuando el equipo esté en línea")
                load()
            })
            true
        }
    }
}
