/*
 * Screen for selling internet vouchers online, organised in four tabs: sales, customers, plans and
 * payment settings. load() fetches a shop overview and then, if the account is allowed, loadTab()
 * fetches data for the active tab only. Every change sets fields and calls render(), which
 * rebuilds the whole view from those fields. The plans tab keeps editable copies of the selling
 * flags, prices and on/off switch. These copies are reset on every router fetch and checked by
 * saveRouter before sending.
 */
package com.obnelor.hotspot.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import com.obnelor.hotspot.data.ShopCustomer
import com.obnelor.hotspot.data.ShopOverview
import com.obnelor.hotspot.data.ShopPlanRequest
import com.obnelor.hotspot.data.ShopRouterRequest
import com.obnelor.hotspot.data.ShopRouterState
import com.obnelor.hotspot.data.ShopSale
import com.obnelor.hotspot.data.ShopSettingsRequest
import com.obnelor.hotspot.util.Fmt

/**
 * Venta en línea (Wompi): ventas, clientes, planes (elegir cuáles vender y a qué
 * precio) y llaves de Wompi.
 */
class ShopActivity : BaseActivity() {
    /**
     * Stays null until the first successful overview fetch; while null, render shows only the
     * loading text or the error box.
     */
    private var ov: ShopOverview? = null
    /**
     * Index of the active tab: 0 sales, 1 customers, 2 plans, any other value settings.
     */
    private var tab = 0
    /**
     * Error from the overview fetch; a failed refresh keeps the previous ov, so old data stays
     * visible under the error box.
     */
    private var error: String? = null

    // pestaña ventas
    private var sales: List<ShopSale>? = null
    /**
     * Sent as is to shopSales; the chips offer "paid", "open" and "all".
     */
    private var salesFilter = "paid"

    // pestaña clientes
    private var customers: List<ShopCustomer>? = null
    /**
     * Committed search text; loadTab sends a blank value as null.
     */
    private var search = ""

    // pestaña planes
    private var routerId = 0
    private var state: ShopRouterState? = null
    /**
     * Selling flags keyed by profile name; edits live here until Guardar and are lost when router
     * state is fetched again.
     */
    private val selling = mutableMapOf<String, Boolean>()
    /**
     * Prices kept as digit strings so the text field can show them unchanged; parsed only in
     * saveRouter.
     */
    private val prices = mutableMapOf<String, String>()
    /**
     * Local copy of the router's on/off switch; it changes only on screen until saved.
     */
    private var enabled = false
    /**
     * Error from the active tab's fetch, cleared at the start of each loadTab.
     */
    private var tabError: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupBar("Venta en línea", "Sus clientes compran la ficha en el portal")
        // Refresh reruns the full load, so the active tab is refetched too.
        menuActions = listOf(MenuAction("Actualizar") { load() })
        load()
    }

    private fun load() {
        // Renders first so the current state or loading text shows while the request runs.
        render()
        call({ it.shop() }, { error = it; render() }) {
            // Read before ov is assigned, so the jump to settings below happens only on the first
            // successful load, never on later refreshes.
            val first = ov == null
            ov = it; error = null
            if (first && !it.settings.ready) tab = 3
            // Keeps an already chosen router across refreshes; with no routers it stays 0.
            if (routerId == 0) routerId = it.routers.firstOrNull()?.id ?: 0
            render()
            // A locked account shows only the sales pitch, so no tab data is requested.
            if (it.allowed) loadTab()
        }
    }

    private fun loadTab() {
        tabError = null
        when (tab) {
            // The old list stays on screen until the new one arrives, because sales is not cleared
            // first.
            0 -> call({ it.shopSales(salesFilter) }, { tabError = it; render() }) { sales = it; render() }
            1 -> call({ it.shopCustomers(search.ifBlank { null }) }, { tabError = it; render() }) { customers = it; render() }
            // With no router chosen nothing is fetched, and the tab shows its empty or loading
            // state.
            2 -> if (routerId != 0) call({ it.shopRouter(routerId) }, { tabError = it; render() }) {
                state = it; enabled = it.enabled
                selling.clear(); prices.clear()
                for (p in it.plans) {
                    selling[p.profile] = p.selling
                    // Uses the online price when positive, otherwise the plan price truncated.
                    // Example: onlinePrice 0 and price "2500.0" give "2500"; text that does not
                    // parse as a number gives "0".
                    prices[p.profile] = (if (p.onlinePrice > 0) p.onlinePrice else p.price.toDoubleOrNull()?.toInt() ?: 0).toString()
                }
                render()
            } else render()
            else -> render()
        }
    }

    private fun render() {
        // A fresh body is built on each call, so anything not stored in fields is lost between
        // renders.
        val b = newScrollBody()
        error?.let { b.errorBox(it) { load() } }
        // Loading text is hidden when an error box is already shown.
        val o = ov ?: run { if (error == null) b.muted("Cargando..."); setDock(null); return }

        // Without access, the tabs are replaced by the offer card.
        if (!o.allowed) { setDock(null); locked(b, o); return }

        // Tab keys are the indices as strings; picking one renders at once with any data already
        // held, then fetches.
        val tabs = b.underlineTabs(
            listOf("0" to "Ventas", "1" to "Clientes", "2" to "Planes", "3" to "Ajustes"),
            tab.toString()
        ) { tab = it.toInt(); render(); loadTab() }
        tabs.margins(bottom = 12)
        // This box retries only the tab, not the overview.
        tabError?.let { b.errorBox(it) { loadTab() } }

        when (tab) {
            0 -> salesTab(b, o)
            1 -> customersTab(b)
            2 -> plansTab(b, o)
            else -> settingsTab(b, o)
        }
        setDock(null)
    }

    // ---------- Cuenta sin acceso ----------
    private fun locked(b: LinearLayout, o: ShopOverview) {
        // Offer card: the monthly USD price and a button that opens the billing screen.
        b.card {
            row {
                label("Venta en línea", size = 13f, color = C.muted).weight(1f)
                pill("Al mes", C.primary)
            }
            row(spacing = 6) {
                bigNumber(Fmt.usd(o.priceUsd), size = 28f)
                muted("al mes", size = 14f)
            }.margins(top = 2, bottom = 10)
            label("Sus clientes compran la ficha desde el portal, a cualquier hora, y se conectan solos.", size = 15f, bold = true)
            space(6)
            listOf(
                "Pagan con Nequi, PSE, tarjeta o Bancolombia (Wompi, Colombia).",
                "El dinero llega directo a su cuenta Wompi.",
                "Al confirmarse el pago, la ficha se crea sola en su MikroTik y el cliente entra.",
                "Usted ve cada venta y a cada cliente con lo que ha comprado."
            ).forEach { label("• $it", size = 14f, color = C.text2).margins(bottom = 4) }
            space(8)
            primaryButton("Agregar a mi plan", icon = "wallet") {
                startActivity(Intent(this@ShopActivity, BillingActivity::class.java))
            }
        }
    }

    // ---------- Ventas ----------
    private fun salesTab(b: LinearLayout, o: ShopOverview) {
        // Selling needs ready payment keys, so this notice points to the settings tab.
        if (!o.settings.ready) b.noticeBox("Ponga sus llaves de Wompi en Ajustes para empezar a vender.", C.primary)
        b.row(spacing = 8) {
            statTile("Últimas 24 h", Fmt.cop(o.today.total), C.ok)
            statTile("Este mes", Fmt.cop(o.month.total))
            statTile("Ventas del mes", o.month.count.toString())
        }.margins(bottom = 10)

        b.chips(listOf("paid" to "Pagadas", "open" to "Sin terminar", "all" to "Todas"), salesFilter) {
            salesFilter = it; loadTab()
        }
        b.space(8)
        // Null means not loaded yet, which is different from an empty list.
        val list = sales ?: run { if (tabError == null) b.muted("Cargando ventas..."); return }
        if (list.isEmpty()) { b.empty(if (salesFilter == "paid") "Aún no hay ventas en línea." else "Nada aquí."); return }
        // Tapping a sale opens its dialog; the dialog's callback reloads everything so the totals
        // above refresh.
        list.forEach { s -> b.saleCard(s) { saleDialog(s) { load() } } }
    }

    // ---------- Clientes ----------
    private fun customersTab(b: LinearLayout) {
        b.muted("Quien compra deja su nombre y su celular. Toque un cliente para ver todo lo que ha comprado.", size = 13f)
            .margins(bottom = 8)
        b.row {
            val f = field("Buscar nombre o celular", search)
            f.imeOptions = EditorInfo.IME_ACTION_SEARCH
            // Search is committed only on the keyboard search action or the button, trimmed;
            // typing alone fetches nothing.
            f.setOnEditorActionListener { v, _, _ -> search = v.text.toString().trim(); loadTab(); true }
            f.weight(1f)
            (f.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = 0
            outlineButton("Buscar") { search = f.text.toString().trim(); loadTab() }
        }.margins(bottom = 10)

        val list = customers ?: run { if (tabError == null) b.muted("Cargando clientes..."); return }
        if (list.isEmpty()) { b.empty(if (search.isBlank()) "Aún no hay clientes." else "Nadie con esa búsqueda."); return }
        b.group {
            list.forEach { cu ->
                listRow(
                    icon = "users",
                    title = cu.name.ifBlank { cu.phone },
                    sub = Fmt.cop(cu.total),
                    detail = "${cu.phone} · ${cu.purchases} compra${if (cu.purchases == 1) "" else "s"} · ${Fmt.ago(cu.lastAt)}"
                ) {
                    // Opens the customer's purchase history, passing only the id.
                    startActivity(Intent(this@ShopActivity, ShopCustomerActivity::class.java).putExtra(ShopCustomerActivity.EXTRA_ID, cu.id))
                }
            }
        }
    }

    // ---------- Planes ----------
    private fun plansTab(b: LinearLayout, o: ShopOverview) {
        if (o.routers.isEmpty()) { b.empty("Agregue un MikroTik primero."); return }
        // Router chips appear only with more than one router; with one, routerId already points to
        // it from load.
        if (o.routers.size > 1) {
            b.chips(o.routers.map { it.id.toString() to it.name }, routerId.toString()) {
                // Clearing state shows the loading text instead of the previous router's plans
                // during the fetch.
                routerId = it.toInt(); state = null; render(); loadTab()
            }
            b.space(8)
        }
        val st = state ?: run { if (tabError == null) b.muted("Leyendo los planes del MikroTik..."); return }

        b.card {
            // Toggling only changes the local flag and re-renders; nothing is sent until Guardar.
            switchRow(
                "Vender en línea en ${st.name}",
                if (enabled) "El botón «Comprar ficha en línea» sale en su portal" else "Apagado: el portal no muestra la tienda",
                enabled
            ) { enabled = it; render() }

            // The store address row is shown only when the server sent one.
            if (st.storeUrl.isNotBlank()) {
                divider()
                row(spacing = 8) {
                    column { label("Dirección de su tienda", size = 13f, color = C.muted); label(st.storeUrl, size = 13.5f, mono = true, maxLines = 2) }.weight(1f)
                    iconButton("copy", C.muted, 36) { copy("Tienda", st.storeUrl) }
                }.margins(top = 6)
            }
        }
        // Portal
        when (st.portal) {
            "none" -> b.noticeBox(
                "Para que aparezca el botón de compra, instale un portal de NetFicha en el equipo (Equipo > Portal). Con el portal original del MikroTik la tienda no se ve.",
                C.warn
            )
            "custom" -> b.noticeBox(
                "Su portal es una plantilla propia: agregue un enlace a la dirección de su tienda (con ?mac=\$(mac-esc)&l=\$(link-login-only)) o use un diseño de NetFicha.",
                C.warn
            )
        }

        b.sectionHeader("Planes a la venta")
        b.muted("Son los planes de su MikroTik (tiempo, velocidad y datos). Elija cuáles vender en línea y su precio en pesos colombianos. Para crear o cambiar un plan, vaya a Equipo > Planes.", size = 12.5f).margins(bottom = 8, start = 4)
        if (st.plans.isEmpty()) b.noticeBox("Este MikroTik no tiene planes de NetFicha. Créelos en Equipo > Planes.")
        st.plans.forEach { p ->
            b.card {
                switchRow(
                    p.profile,
                    p.detail.ifBlank { null },
                    selling[p.profile] == true
                ) { selling[p.profile] = it; render() }
                // The price field appears only for plans marked for sale; hidden prices are kept
                // but not sent.
                if (selling[p.profile] == true) {
                    labeledField("Precio en línea (pesos)", prices[p.profile] ?: "", InputType.TYPE_CLASS_NUMBER, "Ej: 2000")
                        .onText {
                            // Keeps only digits and does not re-render, so the field is not
                            // rebuilt while typing.
                            prices[p.profile] = it.filter { c -> c.isDigit() }
                        }
                }
            }
        }
        b.primaryButton("Guardar", icon = "check") { saveRouter(st) }.margins(top = 8)
    }

    private fun saveRouter(st: ShopRouterState) {
        // Only plans switched on are sent; unchecked plans are left out of the request.
        val chosen = st.plans.filter { selling[it.profile] == true }
        // A missing or non-numeric price becomes 0 and then fails the minimum below.
        val rows = chosen.map { ShopPlanRequest(it.profile, prices[it.profile]?.toIntOrNull() ?: 0) }
        // The first price under 500 blocks saving; for example "450" shows a toast naming that
        // plan's profile.
        val bad = rows.firstOrNull { it.price < 500 }
        if (bad != null) { toast("Escriba el precio de ${bad.profile} (mínimo 500 pesos)"); return }
        // Turning sales on needs at least one plan; turning them off with none chosen is allowed.
        if (enabled && rows.isEmpty()) { toast("Elija al menos un plan para vender"); return }
        call({ it.saveShopRouter(st.routerId, ShopRouterRequest(enabled, rows)) }) {
            state = it
            toast(if (it.enabled) "Listo: ya se vende en línea en ${it.name}" else "Venta en línea apagada en ${it.name}")
            // Reloads the overview and, on this tab, the router state, which rebuilds selling and
            // prices from the server.
            load()
        }
    }

    // ---------- Ajustes ----------
    private fun settingsTab(b: LinearLayout, o: ShopOverview) {
        val s = o.settings
        b.card {
            row {
                label("Wompi", size = 16f, bold = true).weight(1f)
                when {
                    // A missing configuration takes priority over test mode when choosing the
                    // pill.
                    !s.ready -> pill("Falta configurar", C.warn)
                    s.sandbox -> pill("Modo prueba", C.warn)
                    else -> pill("Cobrando de verdad", C.ok)
                }
            }
            muted("El dinero llega directo a su cuenta Wompi. Las llaves están en comercios.wompi.co > Desarrolladores. Use las de prueba (pub_test_...) para probar y luego las de producción (pub_prod_...).", size = 12.5f).margins(top = 4, bottom = 10)
            val pub = labeledField("Llave pública", s.publicKey, hint = "pub_prod_...")
            // Secret fields always start empty; the hint only says whether a value is already
            // stored.
            val prv = labeledField(
                "Llave privada", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
                if (s.privateSet) "Guardada: escriba solo para cambiarla" else "prv_prod_..."
            )
            val evt = labeledField(
                "Secreto de eventos", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
                if (s.eventsSet) "Guardado: escriba solo para cambiarlo" else "prod_events_..."
            )
            val integ = labeledField(
                "Secreto de integridad", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
                if (s.integritySet) "Guardado: escriba solo para cambiarlo" else "prod_integrity_..."
            )
            val pay = labeledField(
                "Minutos de internet para pagar", s.payMinutes.toString(), type = InputType.TYPE_CLASS_NUMBER,
                hint = "Al tocar Pagar, el cliente navega estos minutos (solo su teléfono) para aprobar el pago en Nequi o su banco. De 3 a 30. Hasta 3 intentos por teléfono al día."
            )
            primaryButton("Guardar llaves") {
                val minutes = pay.text.toString().toIntOrNull()
                // Empty, non-numeric or out-of-range input, such as "45", is rejected before any
                // request.
                if (minutes == null || minutes !in 3..30) {
                    toast("Minutos para pagar: de 3 a 30"); return@primaryButton
                }
                call({
                    it.saveShopSettings(
                        ShopSettingsRequest(
                            pub.text.toString().trim(), prv.text.toString().trim(),
                            evt.text.toString().trim(), integ.text.toString().trim(), minutes
                        )
                    )
                }) { ss ->
                    toast(if (ss.ready) "Wompi conectado" + (if (ss.sandbox) " (modo prueba)" else "")
                    else "Guardado: faltan llaves")
                    // Reload refreshes the ready status; the tab stays on settings because ov is
                    // no longer null.
                    load()
                }
            }.margins(top = 4)
        }
        b.card {
            label("URL de eventos", size = 15f, bold = true)
            muted("Péguela en Wompi > Desarrolladores > URL de eventos (en prueba y en producción). Así Wompi avisa los pagos aunque el cliente cierre el navegador.", size = 12.5f).margins(top = 2, bottom = 8)
            row(spacing = 8) {
                label(s.eventsUrl, size = 13.5f, mono = true, maxLines = 2).weight(1f)
                // Copies the events URL shown, so it can be pasted into the payment gateway's
                // settings.
                iconButton("copy", C.muted, 36) { copy("URL de eventos", s.eventsUrl) }
            }
        }.margins(top = 12)
    }
}
