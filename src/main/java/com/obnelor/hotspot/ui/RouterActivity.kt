/*
 * Shows one router across five tabs (summary, vouchers, plans, connected sessions, automatic
 * cleanup) and runs its actions from a menu. Each tab keeps its own nullable cache in fields,
 * where null means not loaded yet, and shares one error field. switchTab sets the tab, render
 * redraws the whole screen from those fields, and loadTab fetches the tab's data and calls render
 * again when it arrives. So every change of state is a field change followed by a full render, and
 * tabs that are fetched again keep showing their cached data until the new data lands.
 */
package com.obnelor.hotspot.ui

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.obnelor.hotspot.data.ActiveSession
import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.CleanupStatus
import com.obnelor.hotspot.data.HotspotUser
import com.obnelor.hotspot.data.LogEntry
import com.obnelor.hotspot.data.Overview
import com.obnelor.hotspot.data.Plan
import com.obnelor.hotspot.data.PlanRequest
import com.obnelor.hotspot.data.RouterDevice
import com.obnelor.hotspot.data.UsersPage
import com.obnelor.hotspot.util.Fmt
import kotlin.math.abs
import kotlin.math.max

// ===========================================================================
// Equipo: pestanas Resumen, Fichas, Planes, Conectados, Borrado
// ===========================================================================

class RouterActivity : BaseActivity() {

    /**
     * Shared helpers, reachable without an instance so other screens can reuse the plan modes and
     * the duration input.
     */
    companion object {
        const val EXTRA_ID = "router_id"
        /**
         * The position in this list is the value stored in tab, and render passes it as a string
         * key to the tab strip, so the order must match the when branches in render and loadTab.
         */
        private val TABS = listOf("Resumen", "Fichas", "Planes", "Conectados", "Borrado")
        /**
         * Each triple is the mode key compared against planDialog's mode, the label on the
         * segmented control, and the help text shown under it. planDialog looks keys up with
         * first, so each key must be unique and every preMode value must exist here.
         */
        val PLAN_MODES = listOf(
            Triple("corrido", "Corrido", "El tiempo corre desde el primer uso, aunque el cliente se desconecte. Ej: 1 día."),
            Triple("pausado", "Pausado", "Solo cuenta mientras el cliente está conectado; al salir se pausa. Ej: 2 horas."),
            Triple("ambos", "Ambos", "Horas de navegación con fecha límite. Ej: 5 horas para usar dentro de 7 días."),
            Triple("datos", "Solo datos", "Sin límite de tiempo: la ficha termina al gastar los MB que indique abajo."),
        )

        /**
         * Entrada de valor + unidad (minutos/horas/días/semanas) para limites. Redondea
         * a la unidad mas natural al cargar; la unidad "Sin límite" devuelve 0. Devuelve el
         * resultado en SEGUNDOS.
         */
        fun durationInput(parent: LinearLayout, label: String, seconds: Long, help: String): () -> Long {
            // Seconds per unit. Index 0 multiplies by 0, and the returned closure handles that
            // index separately.
            val units = listOf("Sin límite" to 0L, "Minutos" to 60L, "Horas" to 3600L, "Días" to 86400L, "Semanas" to 604800L)
            var idx: Int
            var initVal: Long
            // Picks the largest unit that divides the value exactly. For example 172800 s is not a
            // multiple of 604800 but is of 86400, so it loads as 2 days. 5400 s is not a multiple
            // of 3600, so it falls to minutes as 90. 30 s gives 0 minutes, which max raises to 1.
            when {
                seconds <= 0L -> { idx = 0; initVal = 0L }
                // Weeks must be tested before days and hours, because every week multiple is also
                // a multiple of those smaller units.
                seconds % 604800L == 0L -> { idx = 4; initVal = seconds / 604800L }
                seconds % 86400L == 0L -> { idx = 3; initVal = seconds / 86400L }
                seconds % 3600L == 0L -> { idx = 2; initVal = seconds / 3600L }
                else -> { idx = 1; initVal = max(1L, seconds / 60L) }
            }
            // Captured and changed by the spinner callback, so the returned closure always reads
            // the unit chosen last rather than the one loaded.
            var unitIdx = idx
            parent.label(label, 14f, bold = true)
            parent.muted(help, 12f).margins(bottom = 4)
            lateinit var num: EditText
            parent.row {
                // A zero or unlimited value leaves the field empty instead of showing 0.
                num = field("Cantidad", if (initVal > 0) "$initVal" else "", InputType.TYPE_CLASS_NUMBER).weight(1f)
                (num.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = 0
                // Changing the unit updates the captured index and shows or hides the number field
                // to match.
                column { spinner(units.map { it.first }, unitIdx) {
                    unitIdx = it
                    // Choosing a real unit with an empty amount fills in 1, so the result is not
                    // silently 0 seconds.
                    if (unitIdx > 0 && num.text.isBlank()) num.setText("1")
                    // INVISIBLE rather than GONE keeps the field's weighted width, so the spinner
                    // does not jump when the unlimited unit is picked.
                    num.visibility = if (unitIdx == 0) View.INVISIBLE else View.VISIBLE
                } }.weight(1.3f)
            }.margins(bottom = 12)
            // Sets the starting visibility from the loaded unit; the callback above only handles
            // later changes.
            num.visibility = if (idx == 0) View.INVISIBLE else View.VISIBLE
            // The caller evaluates this on save. Text that is blank or not a number counts as 0,
            // so 3 with Horas gives 10800 and an empty field gives 0.
            return { if (unitIdx == 0) 0L else (num.text.toString().toLongOrNull() ?: 0L) * units[unitIdx].second }
        }
    }

    /**
     * Read from the launching Intent and defaults to 0 when the extra is missing. It is passed to
     * every Api call and to each child screen this one opens.
     */
    internal var routerId = 0
    /**
     * Filled by loadRouter, and replaced by the results of verify, editRouter, changeVpn and
     * rotate. editRouter does nothing while it is still null.
     */
    private var router: RouterDevice? = null
    /**
     * Null until the summary loads. verify sets it back to null so the summary shows its loading
     * state again.
     */
    private var overview: Overview? = null
    /**
     * Shared by the summary count, the voucher plan filter and the plans tab, so each of them
     * fetches it only when it is null.
     */
    private var plans: List<Plan>? = null
    /**
     * Index into TABS that picks which body render draws and which data loadTab fetches.
     */
    private var tab = 0
    /**
     * Message shown as a retry box at the top of the current tab; null means no error.
     */
    private var tabError: String? = null

    // vouchers
    private var users: UsersPage? = null
    /**
     * Starts empty rather than null, so the cleanup tab shows "no records" until the logs arrive
     * or when fetching them fails.
     */
    private var logs: List<LogEntry> = emptyList()
    /**
     * Plan name used to filter vouchers, or null for all plans.
     */
    private var filterProfile: String? = null
    /**
     * Status key from the chips. An empty string means all, and loadUsers turns it into null.
     */
    private var filterStatus = ""
    /**
     * Committed search text, trimmed. It changes only on the keyboard search action or the Buscar
     * button, not on each keystroke.
     */
    private var search = ""
    /**
     * Ids of the checked vouchers, kept in tap order. A non-empty set switches the voucher header
     * into selection mode, and loadUsers clears it on every reload.
     */
    private val selected = linkedSetOf<String>()

    /**
     * Null until each tab first loads. Later results replace the whole value.
     */
    private var active: List<ActiveSession>? = null
    private var cleanup: CleanupStatus? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before anything else, because the menu, render and the loads all use routerId.
        routerId = intent.getIntExtra(EXTRA_ID, 0)
        setupBar("Equipo")
        // Each entry runs when its menu item is picked. Most open a confirm dialog before calling
        // the server.
        menuActions = listOf(
            MenuAction("Verificar conexión") { verify() },
            MenuAction("Script de conexión") { openScript() },
            MenuAction("Historial de lotes") { startActivity(Intent(this, BatchesActivity::class.java).putExtra("router_id", routerId)) },
            MenuAction("Editar equipo") { editRouter() },
            MenuAction("Cambiar tipo de VPN") { changeVpn() },
            MenuAction("Regenerar claves") { rotate() },
            MenuAction("Eliminar equipo") { deleteRouter() },
        )
        // Draws the tabs with loading placeholders first, then starts the router and tab fetches.
        // Neither fetch waits for the other; each re-renders when it finishes.
        render()
        loadRouter()
        loadTab()
    }

    override fun onResume() {
        super.onResume()
        // Reloads vouchers when coming back from another screen, such as after generating some. On
        // first creation users is normally still null, because the load started in onCreate has
        // not finished, so this does not send a duplicate request.
        if (tab == 1 && users != null) loadUsers()
    }

    /**
     * Errors are ignored here; the bar keeps its generic title. Only the summary shows router
     * status, so other tabs are not redrawn.
     */
    private fun loadRouter() = call({ it.router(routerId) }, {}) { r ->
        router = r
        setupBar(r.name)
        if (tab == 0) render()
    }

    /**
     * tabError is shared by all tabs. It is cleared before each load and set on failure while the
     * tab that asked still shows, and either result re-renders the page.
     */
    private fun <T> loadInto(block: suspend (Api) -> T, set: (T) -> Unit) {
        tabError = null
        val from = tab
        // Example: a request from tab 3 that fails after the user moved to tab 2 leaves tabError
        // null, so the plans tab shows no stale error, but the screen still redraws.
        call(block, { if (tab == from) tabError = it; render() }) { set(it); render() }
    }

    /**
     * Each branch reloads only what its tab draws, and always goes to the server, even if data is
     * cached.
     */
    private fun loadTab() {
        when (tab) {
            0 -> {
                loadInto({ it.overview(routerId) }) { overview = it }
                // The summary also shows the plan count. Plans are fetched once in the background,
                // outside loadInto, so a failure there does not show an error on the summary.
                if (plans == null) call({ it.plans(routerId) }, {}) { plans = it; if (tab == 0) render() }
            }
            1 -> loadUsers()
            2 -> loadInto({ it.plans(routerId) }) { plans = it }
            3 -> loadInto({ it.active(routerId) }) { active = it }
            4 -> {
                loadInto({ it.cleanup(routerId) }) { cleanup = it }
                // Logs load in parallel with the cleanup status. Their failure is ignored, and
                // they redraw only if the cleanup tab is still open.
                call({ it.logs(routerId) }, {}) { logs = it; if (tab == 4) render() }
            }
        }
    }

    private fun loadUsers() {
        // Selected ids could point to vouchers that were deleted or filtered out by the reload, so
        // the selection is cleared first.
        selected.clear()
        // The plan filter spinner needs the plan names, so they are fetched if this tab was opened
        // before any plans loaded.
        if (plans == null) call({ it.plans(routerId) }, {}) { plans = it; if (tab == 1) render() }
        loadInto({
            // Blank filters are sent as null, which the request treats as no filter.
            it.users(routerId, filterProfile, filterStatus.ifBlank { null }, search.ifBlank { null })
        }) { users = it }
    }

    /**
     * Rebuilds the whole screen from the current fields each time; no view from an earlier render
     * is reused.
     */
    private fun render() {
        val root = vbox {
            // Tab keys are the indexes as strings, parsed back with toInt when one is tapped.
            underlineTabs(TABS.mapIndexed { i, t -> i.toString() to t }, tab.toString()) { switchTab(it.toInt()) }
        }
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Width -1 (match parent), height 0 and weight 1 make the content fill whatever height the
        // tab strip leaves.
        root.add(content, LinearLayout.LayoutParams(-1, 0, 1f))
        replaceContent(root)
        // The dock is rebuilt on every render with the same two actions: batch history and voucher
        // generation.
        setDock {
            iconButton("print") { startActivity(Intent(this@RouterActivity, BatchesActivity::class.java).putExtra("router_id", routerId)) }
            primaryButton("Generar fichas", icon = "ticket") { openGenerate() }.weight(1f)
        }

        // The voucher list brings its own ListView, which scrolls by itself, so it is added
        // directly instead of being put inside the ScrollView below.
        if (tab == 1) {
            vouchersTab(content)  // lista con scroll propio
            return
        }

        // isFillViewport lets short pages stretch to the full height.
        val scroll = ScrollView(this).apply { isFillViewport = true; isVerticalScrollBarEnabled = false }
        val page = vbox(padding = 16)
        scroll.addView(page)
        content.add(scroll, LinearLayout.LayoutParams(-1, -1))
        body = page
        // The error box sits above the tab body, and its retry action reloads the current tab.
        tabError?.let { page.errorBox(it) { loadTab() } }
        when (tab) {
            0 -> overviewTab(page)
            2 -> plansTab(page)
            3 -> activeTab(page)
            4 -> cleanupTab(page)
        }
    }

    /**
     * Clears the error before rendering so the new tab never shows the old tab's failure. render
     * runs before loadTab, so any cached data for the new tab shows at once.
     */
    private fun switchTab(t: Int) {
        tab = t
        tabError = null
        render()
        loadTab()
    }

    // ---------------- Resumen ----------------
    private fun overviewTab(page: LinearLayout) {
        val r = router
        // The setup card shows only for a pending router whose overview has not loaded. Once the
        // router answers, it no longer shows.
        if (r?.status == "pending" && overview == null) {
            page.card {
                title("Falta conectar el equipo")
                muted("Conecte el teléfono a la red del MikroTik y toque Instalar, o pegue el script en Winbox.").margins(bottom = 12)
                primaryButton("Instalar desde este teléfono", icon = "bolt") {
                    startActivity(Intent(this@RouterActivity, DiscoverActivity::class.java).putExtra("router_id", routerId))
                }.margins(bottom = 8)
                outlineButton("Ver script de conexión") { openScript() }
            }
        }
        val ov = overview
        // With no overview, the tab stops after the optional setup card. The loading text is
        // hidden when an error box is already shown.
        if (ov == null) {
            if (tabError == null) page.muted("Consultando al equipo...").margins(start = 4)
            return
        }

        // Only offline shows as a failure. Reaching this point means an overview loaded, so a
        // pending or unknown status is shown as online, without a last-seen time.
        val (statusText, statusColor) = when {
            r?.status == "offline" -> "Sin conexión · ${Fmt.ago(r.lastSeenAt)}" to C.bad
            r?.status == null || r.status == "pending" -> "En línea" to C.ok
            else -> "En línea · ${Fmt.ago(r.lastSeenAt)}" to C.ok
        }

        page.card {
            row(spacing = 16) {
                add(RouterThumb(context, statusColor), LinearLayout.LayoutParams(dp(100), dp(64)))
                column {
                    // Drops any text from " (" on, so "RB951 (mipsbe)" shows as "RB951". A blank
                    // board name falls back to the identity.
                    label(ov.boardName.substringBefore(" (").ifBlank { ov.identity }, 16f, bold = true, maxLines = 2)
                    // Keeps only the first word of the version, so "7.14 (stable)" shows as
                    // "7.14".
                    label("RouterOS ${ov.version.substringBefore(" ")}", 13f, C.muted).margins(top = 2)
                    statusLine(statusText, statusColor).margins(top = 6)
                }.weight(1f)
            }
            // listOfNotNull drops the VPN name and tunnel IP while the router is not loaded,
            // leaving only the uptime part.
            val infoParts = listOfNotNull(r?.let { Fmt.vpnName(it.vpnType) }, r?.tunnelIp, "encendido ${Fmt.duration(ov.uptime, "-")}")
            label(infoParts.joinToString(" · "), 11.5f, C.muted, mono = true, maxLines = 1).margins(top = 12)
            meter("CPU", ov.cpuLoad, "${ov.cpuLoad} %")
            meter("Memoria", ov.memoryUsedPct, "${ov.memoryUsedPct} %")
        }

        page.group {
            // %,d groups thousands using the default locale, for example 12345 becomes "12,345" or
            // "12.345".
            listRow("ticket", "Fichas", String.format("%,d", ov.vouchersTotal)) { switchTab(1) }
            listRow("users", "Conectados ahora", "${ov.activeTotal}") { switchTab(3) }
            listRow("layers", "Planes", plans?.size?.toString() ?: "") { switchTab(2) }
            val cl = ov.cleanup
            // Not installed takes precedence over paused. Only the installed-and-enabled state
            // gets the first color passed below; the other two share the second.
            val clState = when {
                !cl.installed -> "No instalado"
                !cl.enabled -> "Pausado"
                else -> "Activo · cada ${cl.interval}"
            }
            listRow("trash", "Borrado automático", clState, if (cl.installed && cl.enabled) C.ok else C.warn) { switchTab(4) }
            listRow("lock", "Acceso remoto", r?.tunnelIp ?: "", sub = "Winbox y redes privadas por VPN") {
                startActivity(Intent(this@RouterActivity, RemoteActivity::class.java))
            }
            listRow("edit", "Portal del hotspot", sub = "Diseños, colores o su propia plantilla") {
                startActivity(Intent(this@RouterActivity, PortalActivity::class.java).putExtra("router_id", routerId))
            }
            // Each hotspot is labelled by its DNS name, else its address, else its interface, with
            // a suffix when it is disabled. These rows have no chevron and no action.
            ov.hotspots.forEach { hs ->
                listRow("wifi", "Hotspot ${hs.name}",
                    (hs.dnsName.ifBlank { hs.address.ifBlank { hs.iface } }) +
                            if (hs.disabled) " (desactivado)" else "",
                    chevron = false)
            }
        }
        // Shown below the list when the router reports no hotspots.
        if (ov.hotspots.isEmpty()) page.noticeBox("Este equipo no tiene hotspot. Créelo en Winbox: IP > Hotspot > Hotspot Setup.")

        // Sin HTTP PAP el QR de las fichas no inicia sesión directo.
        if (ov.hotspots.any { !it.loginBy.contains("http-pap") }) {
            // The card appears if even one hotspot lacks http-pap in its login methods.
            page.card {
                label("Login por QR", 15f, bold = true)
                muted("Para que el QR de las fichas inicie sesión directo, agregue HTTP PAP a los métodos de login del hotspot.").margins(top = 4, bottom = 12)
                outlineButton("Activar login por QR", icon = "qr") {
                    confirm("Activar login por QR", "Se agregará HTTP PAP a los métodos de login del hotspot. No cambia nada más.", "Activar") {
                        call({ enableQr(it) }) {
                            toast("Login por QR activado")
                            // Reloading the overview re-reads the login methods, so the card goes
                            // away once every hotspot includes http-pap.
                            loadInto({ it.overview(routerId) }) { overview = it }
                        }
                    }
                }
            }
        }
    }

    // ---------------- Fichas ----------------
    private fun vouchersTab(holder: LinearLayout) {
        // The header stays fixed above the list. Its last child is the selection or count row that
        // the checkbox listener updates in place.
        val head = holder.column(padding = 12) {
            row {
                // This local val hides the activity's search property, so the property is reached
                // through this@RouterActivity.
                val search = field("Buscar código o lote", this@RouterActivity.search)
                search.imeOptions = EditorInfo.IME_ACTION_SEARCH
                search.setOnEditorActionListener { view, _, _ ->
                    this@RouterActivity.search = view.text.toString().trim(); loadUsers(); true
                }
                search.weight(1f)
                (search.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = 0
                outlineButton("Buscar") { this@RouterActivity.search = search.text.toString().trim(); loadUsers() }
            }.margins(bottom = 10)
            // Each chip tap sets the status key and reloads. The empty key stands for all.
            chips(listOf("" to "Todas", "nueva" to "Nuevas", "usada" to "Usadas", "activa" to "Conectadas"), filterStatus) {
                filterStatus = it; loadUsers()
            }
            val profileNames = plans?.map { it.name } ?: emptyList()
            val options = listOf("Todos los planes") + profileNames
            // A null filter is looked up as "", which is not in the list, so indexOf gives -1 and
            // coerceAtLeast shows entry 0. Picking entry 0 sets the filter back to null.
            spinner(options, options.indexOf(filterProfile ?: "").coerceAtLeast(0)) {
                filterProfile = if (it == 0) null else options[it]
                loadUsers()
            }
            val u = users
            tabError?.let { errorBox(it) { loadUsers() } }
            when {
                // Selection mode replaces the count row. The row must stay the last view added to
                // head, because the checkbox listener finds the counter by that position.
                selected.isNotEmpty() -> row {
                    label("${selected.size} seleccionada(s)", 14f).weight(1f)
                    linkButton("Quitar") { selected.clear(); render() }
                    primaryButton("Borrar", C.bad) { deleteSelected() }
                }
                u != null && u.items.isNotEmpty() -> row {
                    muted("${u.total} ficha(s)").weight(1f)
                    // Selects the ids of the items in the loaded page, then redraws into selection
                    // mode.
                    linkButton("Seleccionar todas") { selected.clear(); selected.addAll(u.items.map { it.id }); render() }
                    linkButton("Generar") { openGenerate() }
                }
            }
        }
        val u = users
        // The header always draws, so filters stay usable while the list loads or after it fails.
        if (u == null) {
            if (tabError == null) head.muted("Cargando fichas...")
            return
        }
        if (u.items.isEmpty()) {
            head.empty("No hay fichas con este filtro.")
            head.primaryButton("Generar fichas") { openGenerate() }
            return
        }

        // The first lambda builds one row view with tagged children; the second fills them for
        // each voucher. Binding finds views by those tags, so the tag strings must match in both
        // places.
        val adapter = RowAdapter<HotspotUser>(
            { ctx ->
                ctx.vbox {
                    setPadding(dp(12), dp(4), dp(12), dp(4))
                    column {
                        background = rounded(context, C.surface, 14, C.border)
                        setPadding(dp(4), dp(6), dp(12), dp(6))
                        row {
                            val cb = CheckBox(context).apply {
                                tag = "check"
                                // A focusable CheckBox in a ListView row takes the item clicks, so
                                // turning focus off keeps the row click that opens the detail
                                // working.
                                isFocusable = false
                                isFocusableInTouchMode = false
                                buttonTintList = ColorStateList(
                                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                                    intArrayOf(C.primary, C.faint),
                                )
                            }
                            add(cb)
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
            { cell, u, _ ->
                cell.findViewWithTag<CheckBox>("check").apply {
                    // Row views are reused for other vouchers. The old listener is removed before
                    // setting isChecked, or setting it would add or remove the previous voucher's
                    // id.
                    setOnCheckedChangeListener(null)
                    isChecked = selected.contains(u.id)
                    setOnCheckedChangeListener { _, on ->
                        val wasEmpty = selected.isEmpty()
                        if (on) selected.add(u.id) else selected.remove(u.id)
                        // Solo se rehace la pantalla al entrar o salir del modo selección;
                        // si no, solo se actualiza el contador del encabezado.
                        if (wasEmpty != selected.isEmpty()) render()
                        else {
                            // Updates the counter in place without a full render, so the list
                            // keeps its scroll position. This depends on the selection row being
                            // head's last child and the counter label being its first child.
                            val headView = head.getChildAt(head.childCount - 1) as? LinearLayout
                            (headView?.getChildAt(0) as? TextView)?.text = "${selected.size} seleccionada(s)"
                        }
                    }
                }
                cell.findViewWithTag<TextView>("name").text = u.name
                cell.findViewWithTag<TextView>("detail").text = buildString {
                    append(u.profile)
                    // The password is shown only when it is set and differs from the code.
                    if (u.password != u.name && u.password.isNotBlank()) append("  |  clave ${u.password}")
                    // An expiry date takes priority; usage against the limit is shown only when
                    // there is no date and an uptime limit is set.
                    if (u.expires.isNotBlank()) append("  |  vence ${u.expires}")
                    else if (u.limitUptime > 0) append("  |  usado ${Fmt.duration(u.uptime, "0")} de ${Fmt.duration(u.limitUptime)}")
                }
                // voucherStatus maps the status to the pill text and color, and the background
                // uses the same color.
                val (stText, stColor) = voucherStatus(u.status)
                cell.findViewWithTag<TextView>("pill").apply {
                    text = stText
                    setTextColor(stColor)
                    background = rounded(context, tint(stColor, 46), 20)
                }
            },
        )
        // Only the loaded page is bound, so the list length can be smaller than the total shown in
        // the header.
        adapter.items = u.items
        holder.add(ListView(this).apply {
            this.adapter = adapter
            divider = null
            setBackgroundColor(C.bg)
            cacheColorHint = C.bg
            // A row tap opens that voucher's detail dialog; checking the box does not.
            setOnItemClickListener { _, _, i, _ -> userDetail(adapter.getItem(i)) }
        }, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    private fun deleteSelected() {
        // Copies the ids when the button is tapped, so the confirm dialog and the request use that
        // set even if the selection changes meanwhile.
        val ids = selected.toList()
        confirm("Borrar fichas", "Se borrarán ${ids.size} ficha(s) del MikroTik y se desconectaran si están en uso.", "Borrar", danger = true) {
            // The reload through loadUsers also clears the selection, which leaves selection mode.
            call({ it.deleteUsers(routerId, ids) }) { toast("${it.deleted} ficha(s) eliminada(s)"); loadUsers() }
        }
    }

    private fun userDetail(u: HotspotUser) {
        // Lines for empty or zero-limit values are skipped, except password, plan, status, time
        // used and data used, which always appear.
        val lines = buildList {
            add("Clave: ${u.password.ifBlank { "-" }}")
            add("Plan: ${u.profile}")
            add("Estado: ${voucherStatus(u.status).first}")
            add("Tiempo usado: ${Fmt.duration(u.uptime, "0")}")
            if (u.limitUptime > 0) add("Límite de uso: ${Fmt.duration(u.limitUptime)}")
            add("Datos usados: ${Fmt.bytes(u.bytes)}")
            if (u.limitBytes > 0) add("Límite de datos: ${Fmt.bytes(u.limitBytes)}")
            if (u.expires.isNotBlank()) add("Vence: ${u.expires}")
            if (u.mac.isNotBlank()) add("Dispositivo: ${u.mac}")
            if (u.batch.isNotBlank()) add("Lote: ${u.batch}")
        }
        // The Borrar button opens a second confirm before deleting. The neutral button is added
        // only for vouchers that have a MAC.
        AlertDialog.Builder(this)
            .setTitle(u.name)
            .setMessage(lines.joinToString("\n"))
            .setNegativeButton("Cerrar", null)
            .setPositiveButton("Borrar") { _, _ ->
                confirm("Borrar ficha", "Se borrará ${u.name} del MikroTik.", "Borrar", danger = true) {
                    call({ it.deleteUsers(routerId, listOf(u.id)) }) { toast("Ficha eliminada"); loadUsers() }
                }
            }
            .apply {
                // Frees the voucher from its bound device, then reloads the list so the MAC line
                // and the button are gone.
                if (u.mac.isNotBlank()) setNeutralButton("Liberar equipo") { _, _ ->
                    call({ resetUserMac(it, this@RouterActivity, u) }) { toast("Dispositivo liberado"); loadUsers() }
                }
            }
            .show()
    }

    // ---------------- Planes ----------------
    private fun plansTab(page: LinearLayout) {
        // The notice and the Nuevo plan button show even while loading, so a plan can be created
        // before the list arrives.
        page.muted("Los planes se guardan en el MikroTik como perfiles de usuario del hotspot. El precio, el tiempo (corrido o pausado) y los límites viajan con el plan.").margins(bottom = 8)
        page.primaryButton("Nuevo plan", icon = "plus") { planDialog(null) }.margins(bottom = 12)
        val list = plans
        if (list == null) {
            if (tabError == null) page.muted("Cargando planes...")
            return
        }
        if (list.isEmpty()) page.empty("Sin planes")
        // Falls back to "$" when the account or its currency is not available.
        val currency = session.account?.currency ?: "$"
        list.forEach { p ->
            page.card(onClick = { planDialog(p) }) {
                row {
                    label(p.name, 16f, bold = true, maxLines = 1).weight(1f)
                    // A price is shown only for ObneLor plans that have a nonzero price.
                    if (p.isObnelor && p.price.isNotBlank() && p.price != "0") {
                        label(Fmt.amount(currency, p.price), 16f, bold = true)
                    }
                }
                // ObneLor plans list their time parts, data cap, speed, device count and MAC
                // binding. listOfNotNull drops a zero data cap and an unbound MAC. Other profiles
                // only show their speed.
                val detail = if (p.isObnelor) {
                    listOfNotNull(
                        *Fmt.planTimes(p.validity, p.uptime).toTypedArray(),
                        p.dataMb.takeIf { it > 0 }?.let { Fmt.dataMb(it) },
                        p.rateLimit.ifBlank { "Sin límite de velocidad" },
                        "${p.sharedUsers} dispositivo" + if (p.sharedUsers == 1) "" else "s",
                        if (p.lockMac) "amarrada a MAC" else null,
                    ).joinToString(" · ")
                } else {
                    "Velocidad ${p.rateLimit.ifBlank { "sin límite" }}. Toque para convertirlo en plan ObneLor."
                }
                muted(detail).margins(top = 3)
                row {
                    if (p.isObnelor) pill("ObneLor", C.primary) else pill("Externo", C.muted)
                    // A null count shows as 0 and is plural; only exactly 1 is singular, so null
                    // gives "0 fichas".
                    label("${p.usersCount ?: 0} ficha" + if (p.usersCount == 1) "" else "s", 13f, C.muted).weight(1f)
                    // Only ObneLor plans can be deleted from here.
                    if (p.isObnelor) linkButton("Borrar", C.bad) {
                        confirm("Borrar plan", "Se borrará el plan \"${p.name}\" del MikroTik (solo si no tiene fichas).", "Borrar", danger = true) {
                            call({ it.deletePlan(routerId, p.name) }) {
                                toast("Plan eliminado")
                                // Reloads the list from the server instead of removing the card
                                // locally, since the server may refuse to delete a plan that still
                                // has vouchers.
                                loadInto({ it.plans(routerId) }) { plans = it }
                            }
                        }
                    }
                }.margins(top = 8)
            }
        }
    }

    /**
     * Builds the plan form, reading an existing plan when editing. On save it builds a
     * PlanRequest, checks it, and then creates or updates the plan by name.
     */
    private fun planDialog(p: Plan?) {
        lateinit var fName: EditText
        lateinit var fPrice: EditText
        // Written by the segmented control and read on save. It decides which duration inputs
        // count and which are sent as 0.
        var mode = "corrido"
        lateinit var fUp: EditText
        lateinit var fDown: EditText
        lateinit var fShared: EditText
        lateinit var fData: EditText
        lateinit var lock: Switch
        // Set inside the build lambda and called on save. Each returns the duration currently
        // entered, in seconds.
        lateinit var validity: () -> Long   // segundos (desde el input de duracion)
        lateinit var uptime: () -> Long
        formDialog(if (p == null) "Nuevo plan" else "Editar plan", build = {
            fun showMode(modeBox: LinearLayout, hint: TextView, corridoBox: LinearLayout, pausadoBox: LinearLayout) {
                modeBox.removeAllViews()
                // Calls itself from the control's callback. The new control gets the same
                // callback, so later taps keep working.
                modeBox.segmented(PLAN_MODES.map { it.first to it.second }, mode) { mode = it; showMode(modeBox, hint, corridoBox, pausadoBox) }
                val m = PLAN_MODES.first { it.first == mode }
                hint.text = m.third
                // Corrido shows only the validity box, pausado only the uptime box, ambos both,
                // and datos neither.
                corridoBox.visibility = if (mode == "corrido" || mode == "ambos") View.VISIBLE else View.GONE
                pausadoBox.visibility = if (mode == "pausado" || mode == "ambos") View.VISIBLE else View.GONE
            }

            if (p != null && !p.isObnelor) {
                noticeBox("Este perfil no fue creado por ObneLor. Al guardar, su script on-login actual se reemplaza por el de ObneLor.").margins(bottom = 8)
            }
            fName = labeledField("Nombre (ej: 1 Dia, 1 Hora; sin tildes)", p?.name ?: "")
            fPrice = labeledField("Precio de venta", p?.price?.takeIf { it != "0" } ?: "",
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
            row {
                column { fUp = labeledField("Subida", p?.upload ?: "1M", hint = "512k, 1M") }.weight(1f)
                column { fDown = labeledField("Bajada", p?.download ?: "3M", hint = "2M, 10M") }.weight(1f)
            }
            // Modo del tiempo: por donde termina la ficha.
            val preMode = when {
                // The starting mode comes from which times are set. Validity 86400 with uptime 0
                // is corrido, both above zero is ambos, only uptime is pausado, and neither is
                // datos.
                p == null -> "corrido"
                p.validity > 0 && p.uptime > 0 -> "ambos"
                p.uptime > 0 -> "pausado"
                p.validity > 0 -> "corrido"
                else -> "datos"
            }
            mode = preMode
            label("Tipo de tiempo", 14f, bold = true)
            val modeBox = column {}.margins(top = 6, bottom = 4)
            val hint = muted("", 12.5f).margins(bottom = 10)
            val corridoBox = column {}
            val pausadoBox = column {}
            validity = durationInput(corridoBox, "Tiempo corrido", p?.validity?.takeIf { it > 0 } ?: 24 * 3600L,
                "Al vencer, la ficha se borra sola del MikroTik.")
            // por defecto 1 hora (3600 s)
            uptime = durationInput(pausadoBox, "Tiempo pausado", p?.uptime?.takeIf { it > 0 } ?: 3600L,
                "Al agotarse, la ficha se borra sola del MikroTik.")
            showMode(modeBox, hint, corridoBox, pausadoBox)
            fData = labeledField("Límite de datos en MB (opcional)",
                if ((p?.dataMb ?: 0) > 0) p!!.dataMb.toString() else "", InputType.TYPE_CLASS_NUMBER)
            fShared = labeledField("Dispositivos a la vez", (p?.sharedUsers ?: 1).toString(),
                InputType.TYPE_CLASS_NUMBER)
            lock = switchRow("Amarrar al primer dispositivo", "La ficha solo funciona en el equipo donde se uso primero", p?.lockMac ?: false) {}
        }) {
            // Reads every field on save. Speeds are trimmed but otherwise sent as typed.
            val name = fName.text.toString().trim()
            // A duration in a hidden box is still held by its input, but it is sent as 0 when the
            // current mode does not use it.
            val needValidity = mode == "corrido" || mode == "ambos"
            val needUptime = mode == "pausado" || mode == "ambos"
            // Devices are clamped to 1..100, so blank gives 1 and 250 gives 100. The price turns a
            // comma into a dot, so "2,5" becomes "2.5", and blank becomes "0".
            val request = PlanRequest(
                name,
                fUp.text.toString().trim(),
                fDown.text.toString().trim(),
                (fShared.text.toString().toIntOrNull() ?: 1).coerceIn(1, 100),
                if (needValidity) validity() else 0L,
                if (needUptime) uptime() else 0L,
                fData.text.toString().toLongOrNull() ?: 0L,
                lock.isChecked,
                fPrice.text.toString().replace(',', '.').ifBlank { "0" },
            )
            // Checks in order: name, required validity, required uptime, then some limit. A datos
            // plan with no MB fails the last check. The lambda returns false after the toast.
            when {
                name.isEmpty() -> { toast("Escriba el nombre del plan"); false }
                needValidity && request.validity <= 0 -> { toast("Escriba cuánto dura el tiempo corrido"); false }
                needUptime && request.uptime <= 0 -> { toast("Escriba cuánto dura el tiempo pausado"); false }
                request.validity <= 0 && request.uptime <= 0 && request.dataMb <= 0 ->
                    { toast("Solo datos: escriba el límite de MB"); false }
                else -> {
                    // Editing passes the old name with the request, so the plan can be renamed.
                    call({ if (p == null) it.createPlan(routerId, request) else it.updatePlan(routerId, p.name, request) }) {
                        toast("Plan guardado")
                        loadInto({ it.plans(routerId) }) { plans = it }
                    }
                    // Returns true as soon as the request is sent, without waiting for its result;
                    // success reloads the plan list.
                    true
                }
            }
        }
    }

    // ---------------- Conectados ----------------
    private fun activeTab(page: LinearLayout) {
        // Like the other tabs, the loading text is hidden while an error box is showing.
        val list = active
        if (list == null) {
            if (tabError == null) page.muted("Cargando sesiones...")
            return
        }
        page.row {
            label("${list.size} conectado(s)", 17f, bold = true).weight(1f)
            // Fetches the session list from the server again.
            linkButton("Actualizar") { loadTab() }
        }.margins(bottom = 8)
        if (list.isEmpty()) page.empty("Nadie conectado en este momento.")
        list.forEach { a ->
            page.card {
                row {
                    column {
                        label(a.user, 16f, bold = true, mono = true)
                        muted("${a.address}  |  ${a.mac}")
                        muted(
                            "Conectado ${Fmt.duration(a.uptime, "0")}  |  ${Fmt.bytes(a.bytes)}" +
                                (if (a.timeLeft > 0) "  |  restan ${Fmt.duration(a.timeLeft)}" else "")
                        )
                    }.weight(1f)
                    // Confirms first, because it ends a live session.
                    linkButton("Desconectar", C.bad) {
                        confirm("Desconectar", "La sesión se cerrará. La ficha sigue valida y puede volver a entrar.", "Desconectar", danger = true) {
                            // Disconnects by session id, then reloads the list.
                            call({ kickSession(it, a) }) { toast("Sesión desconectada"); loadTab() }
                        }
                    }
                }
            }
        }
    }

    // ---------------- Borrado automatico ----------------
    private fun cleanupTab(page: LinearLayout) {
        // This card does not depend on data, so it shows before the status loads.
        page.card {
            title("Qué hace")
            label("Un script dentro del MikroTik revisa cada minuto y borra solo:")
            label("- Fichas de tiempo corrido que ya vencieron (cuenta desde el primer uso).")
            label("- Fichas de tiempo pausado o de datos que ya se agotaron.")
            space(4)
            muted("También las desconecta si están en uso. Nunca toca usuarios que no sean fichas o planes ObneLor. Funciona aunque el servidor o internet se caigan. Si el reloj del equipo no esta sincronizado, no borra nada.")
        }

        // The status card, buttons, clock notice and logs all wait for the cleanup status.
        val cl = cleanup
        if (cl == null) {
            if (tabError == null) page.muted("Consultando...")
            return
        }

        page.card {
            title("Estado")
            // The version is shown only when the script is installed.
            infoRow("Instalado", if (cl.installed) "Sí (versión ${cl.version})" else "No", if (cl.installed) C.ok else C.bad)
            if (cl.installed) {
                // The new status comes from the server's reply and is redrawn from it. The switch
                // is not rolled back locally if the call fails.
                switchRow("Activo", null, cl.enabled) { on ->
                    call({ it.setCleanupEnabled(routerId, on) }) {
                        cleanup = it
                        toast(if (on) "Borrado automático activado" else "Borrado automático pausado")
                        render()
                    }
                }
                infoRow("Frecuencia", cl.interval)
                infoRow("Ejecuciones", cl.runCount.toString())
                infoRow("Última", cl.lastStarted.ifBlank { "-" })
                if (cl.routerTime.isNotBlank()) infoRow("Hora del equipo", cl.routerTime)
                // Shown only when the installed script reports it is out of date.
                if (!cl.upToDate) label("Hay una versión nueva del script. Toque Actualizar.", 14f, C.warn)
            }
            space(6)
            row {
                // One call both installs and updates. Its reply replaces the cached status.
                primaryButton(if (cl.installed) "Actualizar" else "Instalar") {
                    call({ it.installCleanup(routerId) }) {
                        cleanup = it; toast("Borrado automático instalado y activo"); render()
                    }
                }.weight(1f)
                if (cl.installed) {
                    outlineButton("Ejecutar ahora") {
                        // Uses loadTab rather than render, so the activity logs are fetched again
                        // as well.
                        call({ it.runCleanup(routerId) }) { cleanup = it; toast("Borrado ejecutado"); loadTab() }
                    }.weight(1f)
                }
            }
        }

        // Shown only when the server reports that it corrected the clock. A negative offset is
        // labelled as behind and a positive one as ahead; abs keeps the shown duration positive,
        // so -300 and 300 both show the same amount.
        cl.clockFixedAt?.let { fixedAt ->
            val offset = abs(cl.clockFixedBy)
            page.noticeBox(
                "El servidor corrigió la hora de este MikroTik ${Fmt.ago(fixedAt)}: estaba " +
                    "${Fmt.duration(offset)} ${if (cl.clockFixedBy < 0) "atrasada" else "adelantada"}" +
                    " (pasa tras un corte de luz si el equipo no tiene NTP). Con la hora mal, el tiempo corrido de las fichas no vence a tiempo.",
                C.primary,
            )
        }

        page.card {
            title("Actividad reciente")
            // The message shows when the log list is empty, whether none exist or fetching them
            // failed.
            if (logs.isEmpty()) muted("Sin registros aún.")
            // At most 40 entries are shown, with the "OBNELOR: " prefix removed.
            logs.take(40).forEach { e ->
                label(e.time, 11f, C.muted)
                label(e.message.removePrefix("OBNELOR: "), 13f)
                divider()
            }
        }
    }

    // ---------------- acciones ----------------
    private fun openScript() {
        // Each child screen gets routerId under the key "router_id".
        startActivity(Intent(this, ScriptActivity::class.java).putExtra("router_id", routerId))
    }

    private fun openGenerate() {
        startActivity(Intent(this, GenerateActivity::class.java).putExtra("router_id", routerId))
    }

    /**
     * The reply may include a fresh router, which updates the title. A failure with no message
     * shows a generic offline text.
     */
    private fun verify() = call({ it.check(routerId) }) { res ->
        res.router?.let { router = it; setupBar(it.name) }
        toast(if (res.ok) "Equipo en línea" else res.error ?: "Sin conexión")
        // Clearing the overview first makes the summary show loading until the new data arrives.
        // Other tabs are not reloaded.
        if (res.ok) { overview = null; if (tab == 0) loadTab() }
    }

    private fun editRouter() {
        // Does nothing until loadRouter has filled router, because the form is prefilled from it.
        val r = router ?: return
        lateinit var fName: EditText
        lateinit var fPort: EditText
        lateinit var fDns: EditText
        formDialog("Editar equipo", build = {
            fName = labeledField("Nombre", r.name)
            fPort = labeledField("Puerto API del MikroTik", r.apiPort.toString(), InputType.TYPE_CLASS_NUMBER, hint = "Normalmente 8728")
            fDns = labeledField("DNS del hotspot (para el QR)", r.hotspotDns, hint = "Ej: wifi.minegocio.net")
        }) {
            // Only the name is checked here. The port and DNS fields are handed as they are to
            // updateRouter.
            val n = fName.text.toString().trim()
            if (n.isEmpty()) {
                toast("Escriba un nombre")
                return@formDialog false
            }
            // The dialog result does not wait for this call; on success the router and the title
            // update.
            call({ updateRouter(it, n, fPort, fDns) }) {
                router = it; setupBar(it.name); toast("Equipo actualizado")
            }
            return@formDialog true
        }
    }

    private fun changeVpn() {
        // The first value of each pair is sent to the server and the second is shown; choose gives
        // back the index into this list.
        val options = listOf("wireguard" to "WireGuard (RouterOS 7)", "sstp" to "SSTP (RouterOS 6 y 7)", "openvpn" to "OpenVPN (RouterOS 6 y 7)")
        choose("Cambiar tipo de VPN", options.map { it.second }) { i ->
            confirm("Cambiar VPN", "Se generan credenciales nuevas; deberá pegar el nuevo script en el equipo.", "Cambiar") {
                // The new type returns new credentials, so the script screen opens at once to show
                // the script to paste.
                call({ it.changeVpn(routerId, options[i].first) }) { router = it; openScript() }
            }
        }
    }

    private fun rotate() {
        confirm("Regenerar claves", "Se crean nuevas claves VPN y API. El equipo se desconecta hasta que pegue el nuevo script.", "Regenerar", danger = true) {
            // Like changeVpn, the updated router replaces the cached one and the script screen
            // opens.
            call({ rotateRouter(it, this@RouterActivity) }) { router = it; openScript() }
        }
    }

    private fun deleteRouter() {
        confirm("Eliminar equipo", "Se quita el acceso VPN del equipo. Las fichas y planes que ya están en el MikroTik no se borran.", "Eliminar", danger = true) {
            call({ it.deleteRouter(routerId) }) { res ->
                val script = res.uninstallScript ?: ""
                // Not cancelable, so the user must pick a button. Both buttons close this screen,
                // since the router is gone.
                AlertDialog.Builder(this)
                    .setTitle("Equipo eliminado")
                    .setMessage("Si desea limpiar el MikroTik, copie el script de desinstalación y peguelo en la terminal (opcional).")
                    .setPositiveButton("Copiar script") { _, _ -> copy("Desinstalar", script); finish() }
                    .setNegativeButton("Cerrar") { _, _ -> finish() }
                    .setCancelable(false)
                    .show()
            }
        }
    }
}
