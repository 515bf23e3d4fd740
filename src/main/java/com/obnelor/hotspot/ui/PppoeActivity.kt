/*
 * Shows the fixed-internet (PPPoE) subscriber business screen: a sales card while the feature is
 * off, and four tabs plus a bottom dock once the overview says it is enabled. load() fetches the
 * overview first, and only on success does loadTab() fetch the current tab's own data. Every
 * callback stores its result in the activity's fields and calls render(), which rebuilds the whole
 * content from those fields. Saving plans or settings, deleting plans and registering payments all
 * end in load(), so counters and lists refresh together. The filter and search text survive tab
 * switches.
 */
package com.obnelor.hotspot.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import com.obnelor.hotspot.data.PppoeOverview
import com.obnelor.hotspot.data.PppoePlan
import com.obnelor.hotspot.data.PppoePlanRequest
import com.obnelor.hotspot.data.Subscriber
import com.obnelor.hotspot.util.Fmt

/** Abonados PPPoE: el negocio de cobrar internet fijo. */
class PppoeActivity : BaseActivity() {
    /**
     * Stays null until the first overview arrives; render() treats null as "still loading or
     * failed" and shows the locked view.
     */
    private var ov: PppoeOverview? = null
    /**
     * Error from the overview request only; it is cleared on the next successful overview.
     */
    private var error: String? = null

    // Pestañas con su estado propio; al volver a una se refresca lo suyo.
    private var tab = 0
    /**
     * Subscribers tab data: null means not loaded yet and shows a loading text, while an empty
     * list means nobody matched.
     */
    private var list: List<Subscriber>? = null
    /**
     * Collection tab data, with the same rule: null means loading and empty means nothing is owed.
     */
    private var collect: List<Subscriber>? = null
    /**
     * Error of the current tab's request, kept apart from the overview error so the tab body can
     * show its own retry box.
     */
    private var tabError: String? = null

    // Filtros de Abonados: se conservan entre pestañas y entran vía backend.
    private var filter = ""
    /**
     * Trimmed search text; a blank value is sent to the backend as no search at all.
     */
    private var search = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupBar("Abonados PPPoE", "Internet fijo de sus clientes")
        // The refresh menu item reruns the full chain: the overview, then the current tab.
        menuActions = listOf(MenuAction("Actualizar") { load() })
        load()
    }

    override fun onRestart() {
        super.onRestart()
        // Coming back from an activity started here, such as the subscriber form, subscriber
        // detail or billing, re-fetches everything so changes made there show up.
        load()
    }

    /**
     * Currency symbol comes from the overview, else from the account, else "$".
     */
    private val cur get() = ov?.currency ?: session.account?.currency ?: "$"

    /**
     * Renders first with whatever is cached (loading text or stale data), then requests the
     * overview; a failure keeps the old overview and tab data and only adds the error.
     */
    private fun load() = render().also {
        call({ api -> loadPppoeOverview(api) }, { error = it; render() }, {
            ov = it; error = null
            render()
            // Tab data is fetched only when the feature is enabled, because the locked view never
            // shows it.
            if (it.enabled) loadTab()
        })
    }

    /** Carga los datos de la pestaña actual. Al cambiar de pestaña, se refresca. */
    private fun loadTab() {
        // Cleared before each request; the old error box stays visible until the next render()
        // from the callback.
        tabError = null
        // Tabs 0 and 1 have their own endpoints; Plans and Settings read everything from the
        // overview, so they only re-render.
        when (tab) {
            0 -> call({ api ->
                api.subscribers(filter.takeIf { it.isNotBlank() }, search.takeIf { it.isNotBlank() })
            }, { tabError = it; render() }, {
                list = it; render()
            })
            1 -> call({ api -> api.pppoeCollect() }, { tabError = it; render() }, { collect = it; render() })
            else -> render()
        }
    }

    private fun render() {
        val o = ov
        // With no overview or a disabled feature, the dock is removed and the locked or loading
        // view is drawn instead of the tabs.
        if (o == null || !o.enabled) {
            setDock(null)
            return renderLocked(o)
        }
        val body = vbox {
            // Tabs are keyed by their index as text; the click handler parses it back, renders
            // right away with cached data and then reloads that tab.
            underlineTabs(TABS.mapIndexed { i, n -> i.toString() to n }, tab.toString()) {
                tab = it.toInt()
                render()
                loadTab()
            }
        }
        val inner = LinearLayout(this@PppoeActivity).apply { orientation = LinearLayout.VERTICAL }
        // Zero height with weight 1 makes the inner area take all space below the tabs, which
        // gives the subscribers ListView a bounded height to scroll in.
        body.add(inner, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        replaceContent(body)

        // Abonados maneja su propio scroll (lista); el resto va en un ScrollView.
        if (tab == 0) subscribersTab(inner, o) else {
            // The other tabs go in a ScrollView; fillViewport lets short content still stretch to
            // the full height.
            val scroll = ScrollView(this@PppoeActivity).apply { isFillViewport = true }
            val b = vbox(16)
            scroll.addView(b)
            inner.add(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            // The retry box reloads only the tab, not the overview.
            tabError?.let { b.errorBox(it) { loadTab() } }
            when (tab) {
                1 -> collectTab(b)
                2 -> plansTab(b, o)
                3 -> settingsTab(b, o)
            }
        }
        // The dock shows the quota in use, e.g. used 12 and limit 50 give "12 de 50 abonados", and
        // the amount collected this month.
        setDock {
            column {
                label("${o.used} de ${o.limit} abonados", 15f, bold = true)
                label("Cobrado este mes ${Fmt.amount(cur, o.collectedMonth)}", 12.5f, color = C.muted)
            }.weight(1f)
            // "Nuevo" checks for plans and free quota before opening the form; see newSubscriber.
            primaryButton("Nuevo", icon = "plus") { newSubscriber(o) }
        }
    }

    // ---------- Para activar ----------

    private fun renderLocked(o: PppoeOverview?) {
        val b = newScrollBody()
        error?.let { b.errorBox(it) { load() } }
        // Without an overview there is nothing to sell yet: the loading text shows only when there
        // is no error, otherwise the error box stands alone.
        if (o == null) {
            if (error == null) b.muted("Cargando...")
            return
        }
        b.card {
            row {
                label("Abonados PPPoE", 13f, color = C.muted).weight(1f)
                pill("Al mes", C.primary)
            }
            row(spacing = 6) {
                // The block price uses Fmt.usd instead of the account currency used elsewhere on
                // this screen.
                bigNumber(Fmt.usd(o.priceBlock), 28f)
                muted("cada ${o.blockSize} abonados", 14f)
            }.margins(top = 2, bottom = 10)

            label("Cobre el internet fijo de sus clientes y córtelos solo si no pagan.", 15f, bold = true)
            space(6)
            listOf(
                "Cada abonado con su usuario PPPoE, plan, día de pago y teléfono.",
                "Registre pagos y envíe el recibo por WhatsApp.",
                "Recordatorios por WhatsApp con el mensaje ya escrito.",
                "Si no paga, se corta solo y ve una página con su WhatsApp para pagar.",
                "Al registrar el pago vuelve solo. Todo vive en su MikroTik.",
            ).forEach { label("• $it", 14f, color = C.text2).margins(bottom = 4) }
            space(8)
            // The feature is turned on by buying subscriber blocks in BillingActivity; onRestart
            // reloads the overview on return.
            primaryButton("Agregar a mi plan", icon = "wallet") {
                startActivity(Intent(this@PppoeActivity, BillingActivity::class.java))
            }
            muted("En Mi plan, sume los bloques de abonados PPPoE que necesite.", 12.5f).margins(top = 6)
        }
    }

    // ---------- Abonados ----------

    private fun subscribersTab(inner: LinearLayout, o: PppoeOverview) {
        // Header controls go in a column inside inner; the ListView is appended below it so only
        // the list scrolls.
        val b = inner.column(12) {
            row(spacing = 8) {
                statTile("Activos", o.counts.activos.toString(), C.ok)
                statTile("Cortados", o.counts.cortados.toString(), if (o.counts.cortados > 0) C.bad else C.text)
                // The amount shown is the total owed, but the warning colour depends on the
                // overdue count.
                statTile("Por cobrar", Fmt.amount(cur, o.owedTotal), if (o.counts.vencidos > 0) C.warn else C.text)
            }.margins(bottom = 10)
            // La búsqueda corre con la acción del teclado o con el botón.
            row {
                val s = field("Buscar nombre, usuario o cédula", search)
                s.imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH
                // The keyboard's search action applies the trimmed text and reloads; returning
                // true consumes the event.
                s.setOnEditorActionListener { v, _, _ ->
                    search = v.text.toString().trim(); loadTab(); true
                }
                s.weight(1f)
                (s.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = 0
                // The button does the same as the keyboard action, reading the field directly.
                outlineButton("Buscar") { search = s.text.toString().trim(); loadTab() }
            }.margins(bottom = 10)
            // Chip keys are sent as the backend filter; "" means all.
            chips(listOf(
                "" to "Todos",
                "activos" to "Activos",
                "cortados" to "Cortados",
                "vencidos" to "Vencidos",
                "por_vencer" to "Por vencer",
                "retirados" to "De baja",
            ), filter) { filter = it; loadTab() }
            // The tab error shows inside the header, above where the list would be.
            tabError?.let { errorBox(it) { loadTab() } }
        }
        val items = list
        // Still loading: a loading text unless the request already failed and its error box is
        // shown.
        if (items == null) {
            if (tabError == null) b.muted("Cargando abonados...")
            return
        }
        // An empty result reads differently when a filter or search is active, and hints at
        // creating a plan first when none exists.
        if (items.isEmpty()) {
            // Sin planes: indicar que primero se cree uno.
            if (o.plans.isEmpty()) {
                b.noticeBox("Primero cree un plan (velocidad y precio) en la pestaña Planes.", C.primary)
            }
            b.empty(
                if (filter.isBlank() && search.isBlank())
                    "Aún no tiene abonados. Toque Nuevo para agregar el primero." else "Nadie con este filtro."
            )
            return
        }
        // Filas con nombre, detalle y estado; tocar una abre el detalle.
        val sa = RowAdapter({ ctx ->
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
                                typeface = Fonts.semibold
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
        }, { row, a: Subscriber, _ ->
            row.findViewWithTag<TextView>("name").text = a.name
            // Detail reads as plan · user · due text, with " · pendiente en el MikroTik" added
            // while the subscriber is not yet synced to the router.
            row.findViewWithTag<TextView>("detail").text = "${a.planName} · ${a.username} · ${subscriberDue(a, cur)}" +
                if (a.synced) "" else " · pendiente en el MikroTik"
            // subscriberState gives a (label, colour) pair, used for the pill's text and
            // background.
            val st = subscriberState(a.state)
            row.findViewWithTag<TextView>("pill").run {
                text = st.first; setTextColor(st.second); background = rounded(context, tint(st.second, 46), 20)
            }
        })
        sa.items = items
        val sl = ListView(this).apply {
            adapter = sa; divider = null
            setBackgroundColor(C.bg); cacheColorHint = C.bg
            // A tap opens the detail screen by the subscriber's id taken from the adapter item.
            setOnItemClickListener { _, _, pos, _ -> openSubscriber(sa.getItem(pos).id) }
        }
        inner.add(sl, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    // ---------- Por cobrar ----------

    private fun collectTab(b: LinearLayout) {
        val items = collect
        if (items == null) {
            if (tabError == null) b.muted("Cargando...")
            return
        }
        // The window shown in the text is the configured remind days, or 3 while the settings are
        // unavailable.
        b.muted(
            "Cortados, vencidos y los que vencen en los próximos ${ov?.settings?.remindDays ?: 3} días. " +
                "Recordar abre WhatsApp con el mensaje ya escrito.", 13f
        ).margins(bottom = 10)
        if (items.isEmpty()) {
            b.empty("Nadie por cobrar. ¡Todos al día!")
            return
        }
        items.forEach { a ->
            b.card(onClick = { openSubscriber(a.id) }) {
                row {
                    column {
                        label(a.name, 16f, bold = true, maxLines = 1)
                        muted("${a.planName} · ${subscriberDue(a, cur)}", 12.5f)
                        a.remindedAt?.let { muted("Recordado ${Fmt.ago(it)}", 12f) }
                    }.weight(1f)
                    subscriberState(a.state).let { (n, c) -> pill(n, c) }
                }
                row {
                    // "Recordar" exists only with a WhatsApp link: it opens WhatsApp, then records
                    // the reminder with empty callbacks, so a failure is silent and the list is
                    // not refreshed.
                    if (!a.whatsappUrl.isBlank()) outlineButton("Recordar", icon = "chat") {
                        WhatsApp.open(this@PppoeActivity, a.whatsappUrl)
                        call({ api -> remindSubscriber(api, a) }, {}, {})
                    }.weight(1f) else outlineButton("Sin WhatsApp") {
                        toast("Agregue su teléfono con código de país en la ficha")
                    }.weight(1f)
                    primaryButton("Cobrar", icon = "wallet") {
                        // After the payment dialog finishes, the full reload updates counters and
                        // this list.
                        payDialog(a, cur) { load() }
                    }.weight(1f)
                }.margins(top = 10)
            }
        }
    }

    // ---------- Planes ----------

    private fun plansTab(b: LinearLayout, o: PppoeOverview) {
        b.muted(
            "Cada plan es un perfil PPP en su MikroTik con su velocidad. Las IP " +
                "salen del pool que ya usa su servidor PPPoE.", 13f
        ).margins(bottom = 8)
        b.primaryButton("Nuevo plan", icon = "plus") { planDialog(null) }.margins(bottom = 12)
        // The "Sin planes" text is followed by no cards, while the "Nuevo plan" button above stays
        // available.
        if (o.plans.isEmpty()) b.empty("Sin planes")
        o.plans.forEach { p ->
            b.card(onClick = { planDialog(p) }) {
                row {
                    label(p.name, 16f, bold = true, maxLines = 1).weight(1f)
                    label(Fmt.amount(cur, p.price), 16f, bold = true)
                }
                muted(p.speed).margins(top = 3)
                row {
                    // Singular only for exactly 1, e.g. 0 and 2 give "abonados".
                    label(
                        "${p.subscribers} abonado${if (p.subscribers == 1) "" else "s"}",
                        13f, color = C.muted
                    ).weight(1f)
                    // Deleting is offered only for plans with no subscribers.
                    if (p.subscribers == 0) linkButton("Borrar", C.bad) {
                        confirm("Borrar plan", "Se borrará el plan \"${p.name}\".", "Borrar", true) {
                            call({ api -> api.deletePppoePlan(p.id) }) { toast("Plan eliminado"); load() }
                        }
                    }
                }.margins(top = 8)
            }
        }
    }

    private fun planDialog(p: PppoePlan?) {
        // These are assigned inside build and read in onOk, so the dialog must build its form
        // before OK can run.
        lateinit var fName: EditText
        lateinit var fDown: EditText
        lateinit var fUp: EditText
        lateinit var fPrice: EditText
        // A stored price of "0" is shown as an empty field rather than as 0.
        formDialog(
            if (p == null) "Nuevo plan" else "Editar plan",
            build = {
                fName = labeledField("Nombre (ej: 10 Megas; sin tildes)", p?.name ?: "")
                fPrice = labeledField(
                    "Precio al mes", p?.price?.takeIf { it != "0" } ?: "",
                    InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                )
                row {
                    column { fDown = labeledField("Bajada", p?.download ?: "10M", hint = "5M, 20M") }.weight(1f)
                    column { fUp = labeledField("Subida", p?.upload ?: "2M", hint = "1M, 512k") }.weight(1f)
                }
                if (p != null && p.subscribers > 0) muted(
                    "Al cambiar la velocidad, sus ${p.subscribers} abonados la toman " +
                        "al reconectar. Si cambia el precio, se actualiza a quienes " +
                        "pagaban el precio anterior.", 12.5f
                )
            },
            onOk = {
                val name = fName.text.toString().trim()
                if (name.isEmpty()) { toast("Escriba el nombre del plan"); false } else {
                    // The price accepts a comma decimal, e.g. "12,5" becomes "12.5", and an empty
                    // field is sent as "0"; the speeds are sent as typed and trimmed.
                    val request = PppoePlanRequest(
                        name = name,
                        upload = fUp.text.toString().trim(),
                        download = fDown.text.toString().trim(),
                        price = fPrice.text.toString().replace(',', '.').ifBlank { "0" },
                    )
                    // A null plan creates a new one, otherwise the existing id is updated; success
                    // reloads the overview, which holds the plans.
                    call({ api ->
                        if (p == null) api.createPppoePlan(request) else api.updatePppoePlan(p.id, request)
                    }) { toast("Plan guardado"); load() }
                    // onOk returns true once the request is sent and false after the empty-name
                    // toast.
                    true
                }
            }
        )
    }

    // ---------- Ajustes ----------

    private fun settingsTab(b: LinearLayout, o: PppoeOverview) {
        val s = o.settings
        // Same pattern as the plan dialog: assigned in the card builder, read by the save button.
        lateinit var fGrace: EditText
        lateinit var fRemind: EditText
        lateinit var fPhone: EditText
        lateinit var fText: EditText

        b.card {
            title("Corte por falta de pago")
            fGrace = labeledField(
                "Días de gracia después de vencer", s.graceDays.toString(), InputType.TYPE_CLASS_NUMBER,
                hint = "Pasados estos días sin pagar, se corta solo."
            )
            fRemind = labeledField(
                "Avisar en Por cobrar desde (días antes)", s.remindDays.toString(), InputType.TYPE_CLASS_NUMBER
            )
            fPhone = labeledField(
                "WhatsApp que ve el cortado", s.noticePhone, InputType.TYPE_CLASS_PHONE,
                hint = "Con código de país. Ej: +58 414 1234567"
            )
            fText = labeledField("Mensaje de la página de aviso", s.noticeText)
            primaryButton("Guardar") {
                val grace = fGrace.text.toString().toIntOrNull()
                val remind = fRemind.text.toString().toIntOrNull()
                // Both values must parse as integers, with grace days in 0..60 and remind days in
                // 0..15; anything else only shows a toast.
                if (grace == null || grace !in 0..60 || remind == null || remind !in 0..15) {
                    toast("Revise los días")
                } else call({ api ->
                    submitPppoeSettings(api, grace, remind, fPhone, fText)
                }) {
                    toast("Guardado. El aviso nuevo llega a cada MikroTik en el próximo corte.")
                    load()
                }
            }
        }

        b.sectionHeader("Sus MikroTik")
        b.muted(
            "El que tiene el servidor PPPoE de sus abonados. El aviso de corte se " +
                "instala solo en el primer corte; puede instalarlo ya para probarlo.", 12.5f
        ).margins(bottom = 8, start = 4)
        // One card per router in the overview, each with a status pill and whether the cut-off
        // notice is installed.
        o.routers.forEach { r ->
            b.card {
                row {
                    label(r.name, 16f, bold = true).weight(1f)
                    routerStatus(r.status).let { (n, c) -> pill(n, c) }
                }
                muted(if (r.notice) "Aviso de corte instalado" else "Aviso de corte sin instalar").margins(top = 4)
                row {
                    outlineButton("Revisar PPPoE") {
                        // The check lists each PPPoE server found as service, interface and
                        // default profile, or shows the error text it returned.
                        call({ api -> checkPppoe(api, r) }) {
                            alert(
                                r.name,
                                if (it.ok) "Servidor PPPoE: " + it.servers.joinToString {
                                    "${it.serviceName} en ${it.iface} (perfil ${it.defaultProfile})"
                                } + ".\nListo para agregar abonados." else it.error
                            )
                        }
                    }.weight(1f)
                    outlineButton(if (r.notice) "Actualizar aviso" else "Instalar aviso") {
                        // When page is false, the cut-off still works but without the notice page;
                        // the reload refreshes the router's notice flag and button label.
                        call({ api -> noticePppoe(api, r) }) {
                            alert(
                                "Aviso de corte",
                                if (it.page) "Listo. Los cortados verán la página con su WhatsApp."
                                else "Se corta igual, pero sin página: el proxy de ese MikroTik ya lo usa usted para otra cosa."
                            )
                            load()
                        }
                    }.weight(1f)
                }.margins(top = 8)
            }
        }
    }

    // ---------- Acciones ----------

    private fun newSubscriber(o: PppoeOverview) {
        // With no plans, the screen jumps to the Plans tab (index 2); render() is enough because
        // plans come from the overview.
        if (o.plans.isEmpty()) { tab = 2; render(); toast("Primero cree un plan"); return }
        // When the quota is full, the user is offered Billing instead of the form.
        if (o.used >= o.limit) {
            confirm(
                "Sin cupo",
                "Su plan cubre ${o.limit} abonados. Agregue otro bloque en Mi plan.",
                "Ir a Mi plan"
            ) { startActivity(Intent(this, BillingActivity::class.java)) }
            return
        }
        startActivity(Intent(this, SubscriberFormActivity::class.java))
    }

    private fun openSubscriber(id: Int) =
        startActivity(Intent(this, SubscriberActivity::class.java).putExtra(SubscriberActivity.EXTRA_ID, id))

    companion object {
        // The list order defines the tab indexes that loadTab() and render() switch on.
        private val TABS = listOf("Abonados", "Por cobrar", "Planes", "Ajustes")
    }
}
