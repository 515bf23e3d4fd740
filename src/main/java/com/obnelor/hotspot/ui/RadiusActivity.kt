/*
 * Runs the screen for a central RADIUS setup. Before activation it shows the price and the payment
 * options; after activation it manages the central router, its plans, its vouchers and its live
 * sessions across four tabs. Every network request goes through call, which runs a block against
 * Api and passes the result to its last lambda. render then rebuilds the whole content from the
 * fields: ov chooses between the activation view and the tabbed view, tab chooses which cached
 * list is drawn, and tabError is shown above the tab body. load fetches the overview first and
 * only then billing or the open tab's data.
 */
package com.obnelor.hotspot.ui

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.BillingConfig
import com.obnelor.hotspot.data.BillingInfo
import com.obnelor.hotspot.data.PaypalRequest
import com.obnelor.hotspot.data.RadiusActivation
import com.obnelor.hotspot.data.RadiusAddress
import com.obnelor.hotspot.data.RadiusOverview
import com.obnelor.hotspot.data.RadiusPlan
import com.obnelor.hotspot.data.RadiusPlanRequest
import com.obnelor.hotspot.data.RadiusRouter
import com.obnelor.hotspot.data.RadiusSession
import com.obnelor.hotspot.data.RadiusUser
import com.obnelor.hotspot.data.RadiusUsersPage
import com.obnelor.hotspot.util.Fmt
import java.math.BigDecimal

/**
 * RADIUS central: las fichas y los planes se guardan en el User Manager de un
 * MikroTik y los demás MikroTik le preguntan por la red. Se activa con un pago único.
 */
class RadiusActivity : BaseActivity() {
    /**
     * Overview from loadRadius. Null means it has not arrived yet, and render then shows the
     * activation view in its loading state.
     */
    private var ov: RadiusOverview? = null
    /**
     * Billing data, fetched only while the overview reports the feature as not enabled.
     */
    private var billing: BillingInfo? = null
    /**
     * Message from a failed overview or billing load. It is shown above the activation view with a
     * retry that calls load.
     */
    private var error: String? = null
    /**
     * Index into TABS: 0 routers, 1 plans, 2 vouchers, 3 sessions. Tab 0 has no list of its own
     * and is drawn from ov.
     */
    private var tab = 0
    /**
     * Error of the last tab load. It is cleared when a load starts and when the user switches
     * tabs.
     */
    private var tabError: String? = null

    /**
     * These per-tab caches are never reset to null after their first load, so a redraw during a
     * reload keeps showing the previous list.
     */
    private var plans: List<RadiusPlan>? = null
    private var users: RadiusUsersPage? = null
    private var sessions: List<RadiusSession>? = null

    /**
     * Status key of the vouchers chip filter, where an empty string means all. A blank filter or
     * search is sent to radiusUsers as null.
     */
    private var filter = ""
    private var search = ""
    /**
     * Usernames picked for bulk deletion. Only entries with obnelor set are ever added, and
     * loadTab empties the set whenever tab 2 reloads.
     */
    private val selected = linkedSetOf<String>()
    // The vouchers list's first row and its top, kept when a selection tap redraws the screen.
    private var keepScroll: Pair<Int, Int>? = null

    /**
     * Chosen payment method name and typed payment reference. Being internal rather than private,
     * they can be read by other code in the same module.
     */
    internal var method = ""
    internal var reference = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bar menu offers a manual reload and the print batches screen; both go through the
        // same load and openBatches paths used elsewhere.
        setupBar("RADIUS central", "Una ficha sirve en todos sus MikroTik")
        menuActions = listOf(
            MenuAction("Actualizar") { load() },
            MenuAction("Lotes para imprimir") { openBatches() },
        )
        // The first load draws the loading state before any data exists.
        load()
    }

    /**
     * Coming back to this screen, for example from voucher generation, refreshes the overview and,
     * on the vouchers tab, the list. Nothing is refreshed while the feature is not enabled.
     */
    override fun onRestart() {
        super.onRestart()
        val o = ov
        if (o != null && o.enabled) {
            refreshOverview()
            if (tab == 2) loadTab()
        }
    }

    override fun onResume() {
        super.onResume()
        // PayPal.resume delivers a result to this callback and the result is shown. Any status
        // other than "checkout" reloads both the screen and the session account.
        PayPal.resume(this) { r ->
            PayPal.show(this, r)
            if (r.status != "checkout") {
                load()
                call({ it.loadAccount() }, {}) { session.account = it }
            }
        }
    }

    /**
     * Draws the current state at once, then fetches the overview. A disabled feature leads to
     * billing; an enabled one draws the tabs and, for tabs 1 to 3, fetches their list.
     */
    private fun load() {
        render()
        call({ it.loadRadius() }, { error = it; render() }) {
            ov = it
            error = null
            // Billing's success handler renders on its own, so this branch renders only when the
            // feature is enabled.
            if (!it.enabled) loadBilling() else {
                render()
                if (tab > 0) loadTab()
            }
        }
    }

    /**
     * Errors are ignored here. The new overview is drawn right away only on tab 0, whose content
     * comes entirely from it.
     */
    private fun refreshOverview() = call({ it.loadRadius() }, {}) {
        ov = it
        if (tab == 0) render()
    }

    /**
     * On failure the message goes to error, the same place the overview load uses, so the
     * activation view shows it with a retry.
     */
    private fun loadBilling() = call({ it.loadBilling() }, { error = it; render() }) {
        billing = it
        // The first listed method is preselected only while none is chosen, so a reload keeps the
        // user's pick. An empty method list leaves it as an empty string.
        if (method.isEmpty()) method = it.config.methods.firstOrNull()?.name.orEmpty()
        render()
    }

    /**
     * Without a central router, tabs 1 to 3 only show a notice, so nothing is fetched. Tab 0 has
     * no branch because its data is the overview.
     */
    private fun loadTab() {
        if (ov?.central == null) {
            render()
            return
        }
        when (tab) {
            1 -> loadInto({ it.radiusPlans() }) { plans = it }
            2 -> {
                // The selection is dropped before a vouchers reload because the next page may not
                // hold the same usernames.
                selected.clear()
                loadInto({ it.radiusUsers(filter.ifBlank { null }, search.ifBlank { null }) }) { users = it }
            }
            3 -> loadInto({ it.radiusSessions() }) { sessions = it }
        }
    }

    /**
     * Shared wrapper for tab loads. It stores either the result, through set, or the error
     * message, and redraws in both cases.
     */
    private fun <T> loadInto(block: suspend (Api) -> T, set: (T) -> Unit) {
        tabError = null
        call(block, { tabError = it; render() }) {
            set(it)
            render()
        }
    }

    /**
     * Rebuilds the whole screen from the fields, so every state change is followed by a call here.
     */
    private fun render() {
        val o = ov ?: run {
            setDock(null)
            renderActivation(null)
            return
        }
        if (!o.enabled) {
            setDock(null)
            renderActivation(o)
            return
        }

        val frame = vbox {
            // Tabs are keyed by their index as a string. A tap redraws first, showing any cached
            // list or a loading text, and then fetches fresh data.
            underlineTabs(TABS.mapIndexed { i, t -> i.toString() to t }, tab.toString()) {
                tab = it.toInt()
                tabError = null
                render()
                loadTab()
            }
        }
        // The body has zero height with weight 1, so it takes whatever height is left below the
        // tab row.
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        frame.add(body, LinearLayout.LayoutParams(-1, 0, 1f))
        replaceContent(frame)

        // With a central router the vouchers tab gets the body directly instead of a ScrollView,
        // so its ListView receives the remaining height and scrolls by itself.
        if (tab == 2 && o.central != null) {
            usersTab(body)
        } else {
            val sc = ScrollView(this)
            sc.isFillViewport = true
            val b = vbox(16)
            sc.addView(b)
            body.add(sc, LinearLayout.LayoutParams(-1, 0, 1f))
            // The tab error sits above the tab content, and its retry reloads only the current
            // tab.
            tabError?.let { b.errorBox(it) { loadTab() } }
            if (tab == 0) {
                routersTab(b, o)
            } else if (o.central == null) {
                b.noticeBox("Primero elija el MikroTik central en la pestaña Equipos.")
            } else {
                when (tab) {
                    1 -> plansTab(b)
                    3 -> sessionsTab(b)
                }
            }
        }

        // The voucher dock needs a central router. It shows this month's count and the limit, for
        // example "12 de 100 este mes"; a limit of 0 shows only "12 este mes".
        if (o.central == null) {
            setDock(null)
        } else {
            setDock {
                column {
                    label("Fichas del RADIUS", 15f, bold = true)
                    label(
                        if (o.vouchersLimit > 0) "${o.vouchersMonth} de ${o.vouchersLimit} este mes"
                        else "${o.vouchersMonth} este mes",
                        12.5f, C.muted,
                    )
                }.weight(1f)
                primaryButton("Generar", icon = "bolt") { openGenerate() }
            }
        }
    }

    // ---- no activado ----

    private fun renderActivation(o: RadiusOverview?) {
        // Draws the view shown while the feature is not enabled. A null overview means it is still
        // loading, and then only the error or a loading text appears.
        val b = newScrollBody()
        error?.let { b.errorBox(it) { load() } }
        if (o == null) {
            if (error == null) b.muted("Cargando...")
            return
        }

        b.card {
            row {
                label("RADIUS central", 13f, C.muted).weight(1f)
                pill("Pago único", C.primary)
            }
            row(spacing = 6) {
                bigNumber(Fmt.usd(o.priceUsd), 28f)
                muted("una sola vez", 14f)
            }.margins(top = 2, bottom = 10)
            label(
                "Centralice su red: una sola lista de planes y fichas para todos sus MikroTik.",
                15f, bold = true,
            )
            space(6)
            listOf(
                "Las fichas viven en el User Manager de uno de sus MikroTik (el central), no en nuestro servidor.",
                "Sus otros MikroTik le preguntan por su red: una ficha sirve en cualquiera de sus puntos.",
                "Si internet o Nubelink se caen, su red sigue validando fichas.",
                "Lo maneja todo desde la app, a distancia: planes, fichas, conectados.",
                "Las fichas de cada MikroTik siguen funcionando igual que siempre.",
            ).forEach {
                label("• $it", 14f, C.text2).margins(bottom = 4)
            }
            space(4)
            muted("Necesita el paquete user-manager instalado en el MikroTik central (RouterOS 6 o 7).", 12.5f)
        }

        // Billing arrives after the overview, so until then only the feature card is drawn.
        val bill = billing
        if (bill == null) {
            if (error == null) b.muted("Cargando datos de pago...")
            return
        }

        // A payment awaiting approval is announced. Its method and reference are added to the
        // notice only when they are not blank.
        bill.pendingRadius?.let { pa ->
            b.noticeBox(
                "Pago en revisión: ${Fmt.usd(pa.amountUsd)}" +
                    (if (pa.method.isNotBlank()) " por ${pa.method}" else "") +
                    (if (pa.reference.isNotBlank()) " (ref. ${pa.reference})" else "") +
                    ", enviado el ${Fmt.dateTime(pa.createdAt)}. Cuando se apruebe, el RADIUS se activa solo.",
                C.primary,
            )
        }

        // An unparsable balance counts as zero and an unparsable price falls back to 5. With
        // balance "7.50" and price "10", the balance card is not shown.
        if ((bill.balanceUsd.toBigDecimalOrNull() ?: BigDecimal.ZERO) >= (o.priceUsd.toBigDecimalOrNull() ?: BigDecimal("5"))) {
            b.card {
                label("Saldo a favor: ${Fmt.usd(bill.balanceUsd)}", 15f, bold = true)
                muted("Puede activarlo ya mismo con su saldo.").margins(top = 2, bottom = 10)
                primaryButton("Activar con mi saldo", icon = "bolt") {
                    confirm(
                        "¿Activar con su saldo?",
                        "Se descuentan ${Fmt.usd(o.priceUsd)} de su saldo (${Fmt.usd(bill.balanceUsd)}) " +
                            "y el RADIUS central queda activo para siempre en su cuenta.",
                        "Activar",
                    ) {
                        // After a paid activation the account is refreshed in the background and
                        // the whole screen reloads, which then takes the enabled path.
                        call({ activateDefaultRadius(it) }) {
                            toast("RADIUS central activado")
                            call({ it.loadAccount() }, {}) { session.account = it }
                            load()
                        }
                    }
                }
            }
        }

        val cfg: BillingConfig = bill.config
        b.sectionHeader("Datos para pagar")

        if (bill.paypal.enabled) {
            // The PayPal card is drawn only when billing enables it, and it starts a request
            // tagged "radius".
            PayPal.card(b, bill.paypal, o.priceUsd) {
                PayPal.start(this, PaypalRequest("radius"))
            }
        }
        // The WhatsApp notice appears only when there are no listed methods and PayPal is also
        // off.
        if (cfg.methods.isEmpty() && !bill.paypal.enabled) {
            b.noticeBox("Pida los datos de pago por WhatsApp.")
        }
        cfg.methods.forEach { m ->
            val chosen = m.name == method
            // Tapping a method card makes it the chosen one and redraws, which moves the "Elegido"
            // pill.
            b.card(onClick = { method = m.name; render() }) {
                row(spacing = 12) {
                    iconView("wallet", if (chosen) C.primary else C.muted, 22)
                    label(m.name, 16f, bold = true).weight(1f)
                    if (chosen) pill("Elegido", C.primary)
                }
                space(6)
                m.details.forEach { d ->
                    row(spacing = 8) {
                        label(d.label, 13.5f, C.muted).weight(0.8f)
                        label(d.value, 15f, mono = true).weight(1.5f)
                        iconButton("copy", C.muted, 36) { copy(d.label, d.value) }
                    }
                }
                // The amount row appears only for USD and USDT methods. Any other currency shows
                // the account details without an amount.
                val due = when (m.currency) {
                    "USD" -> Fmt.usd(o.priceUsd)
                    "USDT" -> Fmt.usdt(o.priceUsd)
                    else -> null
                }
                if (due != null) row(spacing = 8) {
                    label("Monto", 13.5f, C.muted).weight(0.8f)
                    label(due, 15f, C.primary, bold = true).weight(1.5f)
                }
                if (m.note.isNotBlank()) label(m.note, 13.5f, C.warn).margins(top = 6)
            }
        }

        b.card {
            label("Después de pagar", 15f, bold = true)
            cfg.notes.let { if (it.isNotBlank()) muted(it).margins(top = 2, bottom = 6) }
            space(8)
            // The field is rebuilt on every redraw from reference, which onText updates on each
            // change, so typed text survives picking a method.
            labeledField("Número de referencia (opcional)", reference, hint = "Ej: 004512").onText { reference = it.trim() }
        }

        b.linkButton("¿Dudas? Escríbanos por WhatsApp", C.muted) {
            WhatsApp.support(this, cfg.whatsapp, "quiero activar el RADIUS central")
        }

        // The dock holds the "already paid" action for as long as the activation view is shown.
        setDock {
            column {
                label(Fmt.usd(o.priceUsd), 15f, bold = true)
                label("RADIUS central · pago único", 12.5f, C.muted)
            }.weight(1f)
            primaryButton("Ya pagué", icon = "chat") {
                confirm(
                    "¿Ya pagó ${Fmt.usd(o.priceUsd)}?",
                    "Se abrirá WhatsApp con el aviso del pago ya escrito. Adjunte ahí la captura del comprobante. " +
                        "Cuando se verifique, el RADIUS se activa solo.",
                    "Avisar por WhatsApp",
                ) {
                    // On success the pending payment from the response is placed into billing
                    // locally, so the review notice appears without reloading, and then the
                    // returned WhatsApp link is opened.
                    call({ activateRadiusForActivity(it, this@RadiusActivity) }) { r: RadiusActivation ->
                        billing = bill.copy(pendingRadius = r.payment)
                        render()
                        WhatsApp.open(this@RadiusActivity, r.whatsappUrl)
                    }
                }
            }
        }
    }

    // ---- Equipos ----

    private fun routersTab(b: LinearLayout, o: RadiusOverview) {
        // Tab 0. Without a central router it guides the user through choosing one; otherwise it
        // shows the central router and every other router.
        val central = o.central
        if (central == null) {
            b.card {
                title("Paso 1: elija el MikroTik central")
                label(
                    "Es el que guarda los planes y las fichas en su User Manager. " +
                        "Conviene el que esté siempre encendido y al que lleguen todos sus otros MikroTik por su red.",
                    14f, C.text2,
                )
                space(6)
                muted(
                    "Antes instale el paquete user-manager en ese MikroTik: en mikrotik.com/download baje " +
                        "\"Extra packages\" de su misma versión y arquitectura, suba el user-manager .npk por " +
                        "Winbox > Files y reinicie el equipo.",
                    12.5f,
                )
                space(10)
                // The choose button appears only when there is at least one router to choose from.
                if (o.routers.isEmpty()) {
                    muted("Primero agregue sus MikroTik en Inicio.")
                } else {
                    primaryButton("Elegir MikroTik central", icon = "router") { pickCentral(o) }
                }
            }
            return
        }

        b.card {
            row {
                label("MikroTik central", 13f, C.muted).weight(1f)
                pill("User Manager v${central.umVersion}", C.primary)
            }
            label(central.name, 20f, bold = true).margins(top = 2)
            val (statusText, statusColor) = routerStatus(central.status)
            statusLine(statusText, statusColor).margins(top = 4, bottom = 8)
            infoRow("IP en su red", central.address)
            infoRow("Su propio hotspot", if (central.hotspot) "Usa las fichas del RADIUS" else "No tiene hotspot")
            space(6)
            row {
                // Changing the IP reuses setCentral with the same router id and the newly picked
                // address.
                outlineButton("Cambiar IP") {
                    pickAddress(central.id, "IP del central") { ip -> setCentral(central.id, ip) }
                }.weight(1f)
                outlineButton("Quitar", C.bad) {
                    confirm(
                        "Quitar el central",
                        "Su hotspot deja de usar el RADIUS. Los planes y fichas quedan guardados en " +
                            "su User Manager (no se borran).",
                        "Quitar", true,
                    ) {
                        // Removing the central router changes the overview, so the whole screen
                        // reloads instead of only the tab.
                        call({ removeCentral(it) }) {
                            toast("Central quitado")
                            load()
                        }
                    }
                }.weight(1f)
            }
        }

        // Every router except the central one gets a card that connects it to the central or
        // disconnects it.
        val others = o.routers.filter { it.id != central.id }
        b.sectionHeader("MikroTik que le preguntan")
        if (others.isEmpty()) {
            b.noticeBox("Agregue otro MikroTik en Inicio y conéctelo aquí para que use las mismas fichas.", C.primary)
        }
        others.forEach { nasCard(b, it, central) }
        b.muted(
            "Al conectar un MikroTik, su hotspot pregunta al central las fichas que no tenga. " +
                "Sus fichas propias siguen funcionando igual. Elija la IP de ese MikroTik con la que " +
                "llega al central por su red.",
            12.5f,
        ).margins(top = 4, start = 4)
    }

    /**
     * Card for a router r that can ask the central router c. Only a radiusState of "on" counts as
     * connected; any other value shows the connect button.
     */
    private fun nasCard(b: LinearLayout, r: RadiusRouter, c: RadiusRouter) {
        val on = r.radiusState == "on"
        b.card {
            row {
                column {
                    label(r.name, 16f, bold = true, maxLines = 1)
                    val (statusText, statusColor) = routerStatus(r.status)
                    statusLine(statusText, statusColor).margins(top = 2)
                }.weight(1f)
                pill(if (on) "Conectado" else "Sin conectar", if (on) C.ok else C.muted)
            }
            // Shows the connected router's address and the central's address, the pair this
            // connection uses.
            if (on) muted("Pregunta desde ${r.address} a ${c.address}").margins(top = 6)
            space(8)
            if (on) {
                outlineButton("Desconectar", C.bad) {
                    confirm(
                        "Desconectar del RADIUS",
                        "${r.name} deja de preguntar al central y su hotspot queda como estaba. " +
                            "Las fichas del RADIUS ya no entrarán en ese MikroTik.",
                        "Desconectar", true,
                    ) {
                        call({ it.disconnectRouter(r) }) {
                            toast("${r.name} desconectado")
                            load()
                        }
                    }
                }
            } else {
                primaryButton("Conectar al central") {
                    // The picked address belongs to r itself. Connection errors open an alert
                    // instead of only a toast.
                    pickAddress(r.id, "IP de ${r.name}") { ip ->
                        call({ it.connectRouter(r, ip) }, { alert("No se pudo conectar", it) }) {
                            toast("${r.name} conectado al RADIUS")
                            load()
                        }
                    }
                }
            }
        }
    }

    private fun pickCentral(o: RadiusOverview) {
        // The labels are built in the same order as o.routers, so the chosen index i points to the
        // matching router.
        choose("¿Cuál es el central?", o.routers.map { "${it.name}  (${routerStatus(it.status).first})" }) { i ->
            val r = o.routers[i]
            pickAddress(r.id, "IP de ${r.name} en su red") { setCentral(r.id, it) }
        }
    }

    /**
     * The toast is shown before the request starts. A failure opens an alert, and a success
     * reloads everything because the central router changed.
     */
    private fun setCentral(id: Int, ip: String) {
        toast("Activando el User Manager...")
        call({ setCentral(it, id, ip) }, { alert("No se pudo activar", it) }) {
            toast("Central listo")
            load()
        }
    }

    /**
     * Lista las IPs de un MikroTik y permite elegir una, o escribir otra.
     */
    private fun pickAddress(routerId: Int, title: String, onPick: (String) -> Unit) {
        // Lists the addresses reported for the router, with "Escribir otra IP" appended last. Any
        // index at or past ips.size therefore opens manual entry.
        call({ it.radiusAddresses(routerId) }, { alert("No responde", it) }) { ips: List<RadiusAddress> ->
            val labels = ips.map { "${it.ip}  (${it.iface})" } + "Escribir otra IP"
            choose(title, labels) { i ->
                if (i < ips.size) {
                    onPick(ips[i].ip)
                } else {
                    // The field is assigned inside build and read in the submit block, so build
                    // has to run before the submit.
                    lateinit var f: EditText
                    formDialog(title, ok = "Listo", build = {
                        f = labeledField(
                            "IP (ej. 192.168.88.1)", "",
                            type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
                        )
                    }) {
                        val ip = f.text.toString().trim()
                        if (!ip.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$"))) {
                            f.error = "IP inválida"
                            // Returning false here leaves the field error in place; true is
                            // returned only after onPick has received the address.
                            false
                        } else {
                            onPick(ip)
                            true
                        }
                    }
                }
            }
        }
    }

    // ---- Planes ----

    private fun plansTab(b: LinearLayout) {
        // Tab 1. New plans can always be started, and the list is drawn once the plans have
        // loaded.
        b.muted(
            "Los planes se guardan en el User Manager del central y sirven en todos los MikroTik " +
                "conectados. El tiempo y los datos los controla el User Manager.",
        ).margins(bottom = 8)
        b.primaryButton("Nuevo plan", icon = "plus") { planDialog(null) }.margins(bottom = 12)

        val all = plans ?: run {
            if (tabError == null) b.muted("Cargando planes...")
            return
        }
        if (all.isEmpty()) b.empty("Sin planes")
        // Prices use the account's currency symbol and fall back to "$" when the account is not
        // known.
        val cur = session.account?.currency ?: "$"
        all.forEach { p ->
            b.card(onClick = if (p.obnelor) ({ planDialog(p) }) else ({ toast("Ese plan se creó en Winbox: cámbielo desde ahí") })) {
                row {
                    label(p.name, 16f, bold = true, maxLines = 1).weight(1f)
                    // A blank price or "0" hides the price label.
                    if (p.price.isNotBlank() && p.price != "0") label(Fmt.amount(cur, p.price), 16f, bold = true)
                }
                val plan = p.asPlan()
                // Joins the time parts, the data limit when it is above 0, the rate limit or a
                // no-limit text, and, for obnelor plans only, the device count with a plural, for
                // example "1 dispositivo" or "3 dispositivos".
                val detail = listOfNotNull(
                    *Fmt.planTimes(p.validity, p.uptime).toTypedArray(),
                    p.dataMb.takeIf { it > 0 }?.let { Fmt.dataMb(it) },
                    plan.rateLimit.ifBlank { "Sin límite de velocidad" },
                    if (p.obnelor) "${p.sharedUsers} dispositivo${if (p.sharedUsers == 1) "" else "s"}" else null,
                ).joinToString(" · ")
                muted(detail).margins(top = 3)
                row {
                    if (p.obnelor) pill("Nubelink", C.primary) else pill("De Winbox", C.muted)
                    add(View(context), LinearLayout.LayoutParams(0, 1, 1f))
                    if (p.obnelor) {
                        linkButton("Borrar", C.bad) {
                            confirm(
                                "Borrar plan",
                                "Se borrará el plan \"${p.name}\" del User Manager (solo si no tiene fichas).",
                                "Borrar", true,
                            ) {
                                // Deleting a plan changes only the plan list, so only the current
                                // tab reloads.
                                call({ removePlan(it, p) }) {
                                    toast("Plan eliminado")
                                    loadTab()
                                }
                            }
                        }
                    }
                }.margins(top = 8)
            }
        }
    }

    /**
     * Opens the editor for a new plan when p is null, or for an existing plan p. The text fields
     * and duration readers are lateinit because they are created inside build and read in the
     * submit block.
     */
    private fun planDialog(p: RadiusPlan?) {
        lateinit var fName: EditText
        lateinit var fUp: EditText
        lateinit var fDown: EditText
        lateinit var fShared: EditText
        lateinit var fData: EditText
        lateinit var fPrice: EditText
        lateinit var validity: () -> Long
        lateinit var uptime: () -> Long

        // Se elige el tipo de tiempo y solo se muestra el campo que este usa.
        var mode = "corrido"

        formDialog(
            if (p == null) "Nuevo plan" else "Editar plan",
            build = {
                fName = labeledField("Nombre (ej: 1 Dia, 1 Hora; sin tildes)", p?.name.orEmpty())
                fPrice = labeledField(
                    "Precio de venta",
                    p?.price?.takeIf { v -> v != "0" }.orEmpty(),
                    type = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
                )

                row {
                    column {
                        fUp = labeledField("Subida", p?.upload ?: "1M", help = "512k, 1M")
                    }.weight(1f)
                    column {
                        fDown = labeledField("Bajada", p?.download ?: "3M", help = "2M, 10M")
                    }.weight(1f)
                }

                mode = when {
                    p == null -> "corrido"
                    p.validity > 0 && p.uptime > 0 -> "ambos"
                    p.uptime > 0 -> "pausado"
                    p.validity > 0 -> "corrido"
                    else -> "datos"
                }

                label("Tipo de tiempo", 14f, bold = true)
                val modes = column {}.margins(top = 6, bottom = 4)
                val hint = muted("", 12.5f).margins(bottom = 10)
                val corridoBox = column {}
                val pausadoBox = column {}

                validity = RouterActivity.durationInput(
                    corridoBox, "Tiempo corrido",
                    p?.validity?.takeIf { v -> v > 0 } ?: 86_400L,
                    "Cuenta desde el primer uso. Al vencer, el User Manager ya no la deja entrar.",
                )
                uptime = RouterActivity.durationInput(
                    pausadoBox, "Tiempo pausado",
                    p?.uptime?.takeIf { v -> v > 0 } ?: 3_600L,
                    "Solo cuenta mientras está conectada. Al agotarse, ya no entra.",
                )
                fun showMode() {
                    // Clears and rebuilds the segmented control on each mode change, because the
                    // control's callback calls showMode again.
                    modes.removeAllViews()
                    modes.segmented(
                        RouterActivity.PLAN_MODES.map { o -> o.first to o.second },
                        mode,
                    ) { m ->
                        mode = m
                        showMode()
                    }
                    // first throws when no entry matches, so mode must always be one of the keys
                    // in PLAN_MODES.
                    hint.text = RouterActivity.PLAN_MODES.first { o -> o.first == mode }.third
                    corridoBox.visibility =
                        if (mode == "corrido" || mode == "ambos") View.VISIBLE else View.GONE
                    pausadoBox.visibility =
                        if (mode == "pausado" || mode == "ambos") View.VISIBLE else View.GONE
                }
                showMode()

                fData = labeledField("Límite de datos en MB (opcional)", if ((p?.dataMb ?: 0L) > 0) p!!.dataMb.toString() else "", type = InputType.TYPE_CLASS_NUMBER)
                fShared = labeledField("Dispositivos a la vez", (p?.sharedUsers ?: 1).toString(), type = InputType.TYPE_CLASS_NUMBER, help = "Se aplica a las fichas nuevas de este plan.")
            },
        ) {
            // Reads the fields only once the dialog is submitted.
            val name = fName.text.toString().trim()
            // Solo cuenta el tiempo del modo elegido; el otro se manda en 0.
            val needValidity = mode == "corrido" || mode == "ambos"
            val needUptime = mode == "pausado" || mode == "ambos"
            // Device counts are clamped to 1..50, and an unparsable value becomes 1: "80" becomes
            // 50 and "0" becomes 1. A comma in the price becomes a dot, so "1,5" is sent as "1.5",
            // and a blank price is sent as "0".
            val req = RadiusPlanRequest(
                name,
                fUp.text.toString().trim(),
                fDown.text.toString().trim(),
                fShared.text.toString().toIntOrNull()?.coerceIn(1, 50) ?: 1,
                if (needValidity) validity() else 0L,
                if (needUptime) uptime() else 0L,
                fData.text.toString().toLongOrNull() ?: 0L,
                fPrice.text.toString().replace(',', '.').ifBlank { "0" },
            )
            // Checks run in order: name, the time the mode needs, then the data limit when neither
            // time is set. Only the "datos" mode reaches the last check with both times at 0.
            when {
                name.isEmpty() -> { toast("Escriba el nombre del plan"); false }
                needValidity && req.validity <= 0 -> { toast("Escriba cuánto dura el tiempo corrido"); false }
                needUptime && req.uptime <= 0 -> { toast("Escriba cuánto dura el tiempo pausado"); false }
                // Modo "Solo datos": sin tiempo, el límite de MB es obligatorio.
                req.validity <= 0 && req.uptime <= 0 && req.dataMb <= 0 -> {
                    toast("Solo datos: escriba el límite de MB")
                    false
                }
                else -> {
                    // The save runs asynchronously and true is returned straight away, before the
                    // save finishes. The plan list reloads only when the save succeeds.
                    call({ it.savePlan(p, req) }) {
                        toast("Plan guardado")
                        loadTab()
                    }
                    true
                }
            }
        }
    }

    // ---- Fichas ----

    private fun usersTab(holder: LinearLayout) {
        // Tab 2. The head holds search, the status chips, the error and the selection bar, and the
        // ListView below takes the rest of the height.
        val head = holder.column(12) {
            row {
                val f = field("Buscar código", search).apply {
                    imeOptions = EditorInfo.IME_ACTION_SEARCH
                    // The keyboard's search action submits the same way as the Buscar button: it
                    // trims, stores the text and reloads.
                    setOnEditorActionListener { v, _, _ ->
                        search = v.text.toString().trim()
                        loadTab()
                        true
                    }
                }
                f.weight(1f)
                (f.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = 0
                outlineButton("Buscar") {
                    search = f.text.toString().trim()
                    loadTab()
                }
            }.margins(bottom = 10)
            chips(
                listOf(
                    "" to "Todas",
                    "nueva" to "Nuevas",
                    "activa" to "En uso",
                    "conectada" to "Conectadas",
                    "usada" to "Terminadas",
                ),
                filter,
            ) {
                // Changing the chip filter reloads the list, and the reload also clears the
                // selection.
                filter = it
                loadTab()
            }
            tabError?.let { errorBox(it) { loadTab() } }

            val page = users
            // While something is selected the count bar and bulk delete replace the total.
            // Otherwise the total and a select-all link appear only when the page has items.
            if (selected.isNotEmpty()) {
                row {
                    label("${selected.size} seleccionada(s)", 14f).weight(1f)
                    linkButton("Quitar") { selected.clear(); render() }
                    primaryButton("Borrar", C.bad) { deleteSelected() }
                }
            } else if (page != null && page.items.isNotEmpty()) {
                row {
                    muted("${page.total} ficha(s)").weight(1f)
                    linkButton("Seleccionar las de Nubelink") {
                        selected.clear()
                        // Selects every voucher with obnelor set on the loaded page only, not the
                        // full total.
                        selected.addAll(page.items.filter { it.obnelor }.map { it.username })
                        render()
                    }
                }
            }
        }

        val page = users
        if (page == null) {
            if (tabError == null) head.muted("Cargando fichas...")
            return
        }
        if (page.items.isEmpty()) {
            head.empty("No hay fichas con este filtro.")
            head.primaryButton("Generar fichas") { openGenerate() }
            return
        }

        // Each row is built once with tagged views. The binder below looks them up by tag for each
        // voucher, so the tags used in both parts must match.
        val adapter = RowAdapter<RadiusUser>(
            { ctx ->
                ctx.vbox {
                    setPadding(dp(12), dp(4), dp(12), dp(4))
                    column {
                        background = rounded(context, C.surface, 14, C.border)
                        setPadding(dp(14), dp(10), dp(12), dp(10))
                        row {
                            column {
                                add(TextView(context).apply {
                                    tag = "name"
                                    textSize = 16f
                                    setTextColor(C.text)
                                    typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                                })
                                add(TextView(context).apply {
                                    tag = "detail"
                                    textSize = 12.5f
                                    setTextColor(C.muted)
                                })
                            }.weight(1f)
                            add(TextView(context).apply {
                                tag = "pill"
                                textSize = 12f
                                setPadding(dp(10), dp(3), dp(10), dp(3))
                            })
                        }
                    }
                }
            },
            { v, u, _ ->
                val picked = u.username in selected
                (v as LinearLayout).getChildAt(0).background = rounded(
                    v.context,
                    if (picked) tint(C.primary, 34) else C.surface,
                    14,
                    if (picked) C.primary else C.border,
                )
                v.findViewWithTag<TextView>("name").text = u.username
                // The detail line always starts with the plan name, or "sin plan". The password is
                // added only when it is not blank and differs from the username, so user "ab12"
                // with password "ab12" shows no clave part.
                v.findViewWithTag<TextView>("detail").text = buildString {
                    append(u.profile.ifBlank { "sin plan" })
                    if (u.password != u.username && u.password.isNotBlank()) append("  |  clave ${u.password}")
                    if (u.usedTime > 0) append("  |  ${Fmt.duration(u.usedTime, "0")}")
                    if (u.usedMb > 0) append("  |  %.1f MB".format(u.usedMb))
                    if (!u.obnelor) append("  |  de Winbox")
                }
                val (st, color) = radiusStatus(u.status)
                v.findViewWithTag<TextView>("pill").apply {
                    text = st
                    setTextColor(color)
                    background = rounded(context, tint(color, 46), 20)
                }
            },
        )
        adapter.items = page.items

        val ls = ListView(this).apply {
            this.adapter = adapter
            divider = null
            setBackgroundColor(C.bg)
            cacheColorHint = C.bg
            // A tap toggles the voucher while a selection exists. remove returns false when the
            // name is absent, and then it is added.
            setOnItemClickListener { _, _, i, _ ->
                val u = adapter.getItem(i)
                // Con seleccion activa cada toque suma/quita; sin ella abre el detalle.
                if (selected.isNotEmpty()) {
                    if (!u.obnelor) {
                        toast("Esa ficha se creó en Winbox: no se borra desde aquí")
                        return@setOnItemClickListener
                    }
                    if (!selected.remove(u.username)) selected.add(u.username)
                    // The scroll position is saved before the redraw because render builds a new
                    // ListView.
                    keepScroll = firstVisiblePosition to (getChildAt(0)?.top ?: 0)
                    render()
                } else {
                    userDetail(u)
                }
            }
            // A long press starts or extends the selection for obnelor vouchers only. Returning
            // true consumes the press, so no item click follows it.
            setOnItemLongClickListener { _, _, i, _ ->
                val u = adapter.getItem(i)
                if (u.obnelor) {
                    selected.add(u.username)
                    keepScroll = firstVisiblePosition to (getChildAt(0)?.top ?: 0)
                    render()
                }
                true
            }
        }
        // Restores the saved scroll position once, then clears it, so later redraws start at the
        // top.
        keepScroll?.let { (first, top) -> ls.setSelectionFromTop(first, top) }
        keepScroll = null
        holder.add(ls, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    /**
     * Shows the voucher's details. The delete button appears only for obnelor vouchers, and a
     * delete reloads the tab.
     */
    private fun userDetail(u: RadiusUser) {
        val lines = buildList {
            add("Clave: ${u.password.ifBlank { "-" }}")
            add("Plan: ${u.profile.ifBlank { "-" }}")
            add("Estado: ${radiusStatus(u.status).first}")
            add("Tiempo usado: ${Fmt.duration(u.usedTime, "0")}")
            add("Datos usados: %.1f MB".format(u.usedMb))
            if (u.batch.isNotBlank()) add("Lote: ${u.batch}")
            if (!u.obnelor) add("Creada en Winbox (no se borra desde la app)")
        }
        AlertDialog.Builder(this)
            .setTitle(u.username)
            .setMessage(lines.joinToString("\n"))
            .setNegativeButton("Cerrar", null)
            .apply {
                if (u.obnelor) setPositiveButton("Borrar") { _, _ ->
                    confirm(
                        "Borrar ficha", "Se borrará ${u.username} del User Manager.", "Borrar", true,
                    ) {
                        call({ deleteRadiusUser(it, u) }) {
                            toast("Ficha eliminada")
                            loadTab()
                        }
                    }
                }
            }
            .show()
    }

    /**
     * The selection is copied before confirmation, so the count in the message and the list sent
     * for deletion match. The reload afterwards also clears the selection.
     */
    private fun deleteSelected() {
        val list = selected.toList()
        confirm(
            "Borrar fichas",
            "Se borrarán ${list.size} ficha(s) del User Manager del central.",
            "Borrar", true,
        ) {
            call({ it.radiusDeleteUsers(list) }) {
                // The toast uses the count reported back in the response, not the size of the list
                // that was sent.
                toast("${it.deleted} ficha(s) eliminada(s)")
                loadTab()
            }
        }
    }

    // ---- Sesiones ----

    private fun sessionsTab(b: LinearLayout) {
        // Tab 3. It shows a loading text until the first sessions load and keeps the old list
        // during a refresh.
        val list = sessions ?: run {
            if (tabError == null) b.muted("Cargando sesiones...")
            return
        }
        b.row {
            label("${list.size} conectado(s)", 17f, bold = true).weight(1f)
            linkButton("Actualizar") { loadTab() }
        }.margins(bottom = 8)
        if (list.isEmpty()) {
            b.empty("Nadie conectado con fichas del RADIUS en este momento.")
        }
        list.forEach { s ->
            b.card {
                label(s.user, 16f, bold = true, mono = true)
                // The router name is used when it is not blank; otherwise the raw nas value is
                // shown. IP and MAC are appended only when present.
                val where = s.routerName.ifBlank { s.nas }
                val ip = if (s.ip.isNotBlank()) "  |  ${s.ip}" else ""
                val mac = if (s.mac.isNotBlank()) "  |  ${s.mac}" else ""
                muted("En $where$ip$mac")
                muted("Conectado ${Fmt.duration(s.uptime, "0")}  |  ${"%.1f".format(s.usedMb)} MB")
            }
        }
    }

    /**
     * Both screens are opened with EXTRA_RADIUS set to true.
     */
    private fun openGenerate() {
        startActivity(Intent(this, GenerateActivity::class.java).putExtra(PrintingActivity.EXTRA_RADIUS, true))
    }

    private fun openBatches() {
        startActivity(Intent(this, BatchesActivity::class.java).putExtra(PrintingActivity.EXTRA_RADIUS, true))
    }

    companion object {
        /**
         * The order of these names defines the tab indices used by tab, loadTab and render.
         */
        private val TABS = listOf("Equipos", "Planes", "Fichas", "Conectados")
    }
}
