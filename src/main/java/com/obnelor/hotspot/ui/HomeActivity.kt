/*
 * Main screen for a logged-in user. It shows account and plan notices, an app-update card, alerts
 * from the last day, today's sales card, shortcuts and the list of routers. Each resume fires
 * several independent `call` requests, and each one stores its result in a field and calls
 * `render()`, which rebuilds the whole screen from those fields. Results can arrive in any order,
 * so `render()` must cope with any mix of loaded and missing data. `updateNow` carries a one-time
 * request to start downloading an update as soon as `appLatest` reports a newer version.
 */
package com.obnelor.hotspot.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.obnelor.hotspot.alerts.Alerts
import com.obnelor.hotspot.data.Account
import com.obnelor.hotspot.data.AppRelease
import com.obnelor.hotspot.data.ReportSummary
import com.obnelor.hotspot.data.RouterAlert
import com.obnelor.hotspot.data.RouterDevice
import com.obnelor.hotspot.util.Fmt
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset

class HomeActivity : BaseActivity() {

    /**
     * Null means the list has not loaded yet and an empty list means the account has no routers.
     * `render()` shows a loading text, an empty-state card or the rows depending on which case
     * holds.
     */
    private var routers: List<RouterDevice>? = null
    private var report: ReportSummary? = null
    private var error: String? = null
    private var update: AppRelease? = null
    /**
     * Set from `EXTRA_UPDATE` and cleared in the `appLatest` callback after it is used, so the
     * download starts at most once per request.
     */
    private var updateNow = false
    private var alerts: List<RouterAlert> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a session the screen goes to login and closes itself, so going back does not
        // return to an empty home screen.
        if (!session.isLoggedIn) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish(); return
        }
        updateNow = intent.getBooleanExtra(EXTRA_UPDATE, false)
        render()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only ever sets the flag to true. The `onResume` that follows runs `refresh()`, whose
        // `appLatest` callback acts on the flag.
        if (intent.getBooleanExtra(EXTRA_UPDATE, false)) updateNow = true
    }

    override fun onResume() {
        super.onResume()
        // Data is reloaded on every resume, so changes made on other screens show up when the user
        // comes back.
        if (session.isLoggedIn) {
            refresh()
            Alerts.schedule(this)
            askNotifications()
            // Resultado de un pago con PayPal pendiente: se muestra y se recarga la cuenta.
            PayPal.resume(this) { r ->
                if (r.status != "checkout") {
                    // After a completed or failed payment the result is shown and the account is
                    // fetched again, so plan status and days left are current.
                    PayPal.show(this, r)
                    call({ it.me() }, {}, { session.account = it })
                }
            }
        }
    }

    private fun askNotifications() {
        // The notification permission only needs asking for at runtime on API 33 and above. Older
        // versions and an already granted permission skip the prompt.
        if (Build.VERSION.SDK_INT < 33 || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        val prefs = getSharedPreferences("obnelor", Context.MODE_PRIVATE)
        if (prefs.getBoolean("asked_notifications", false)) return
        // The flag is saved before asking, so the user is prompted at most once even if they deny
        // it.
        prefs.edit().putBoolean("asked_notifications", true).apply()
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7501)
    }

    private fun refresh() {
        // Avisos de las últimas 24 h.
        call({ it.alerts(limit = 5) }, {}) { rows ->
            val since = LocalDateTime.now(ZoneOffset.UTC).minusHours(24).toString()
            // `since` is an ISO UTC timestamp string, so plain string comparison keeps rows from
            // the last 24 hours, assuming `createdAt` uses the same format. A null `createdAt`
            // becomes an empty string, which is always smaller, so that row is dropped. The kept
            // rows are then reversed from the order received.
            alerts = rows.filter { (it.createdAt ?: "") >= since }.reversed()
            render()
        }
        // If this fails, the account already held in the session stays in use.
        call({ it.me() }, { /* se queda el guardado */ }) { session.account = it; render() }
        // On failure the last router list is kept and the error box is shown. A later success
        // clears the error.
        call({ it.routers() }, { error = it; render() }) {
            routers = it; error = null; render()
        }
        // Si hay una versión nueva → tarjeta para actualizar.
        call({ it.appLatest() }, {}) { r ->
            update = if (Updater.isNewer(r)) r else null
            render()
            // Si se pidió actualizar al abrir esta pantalla, arranca la descarga en cuanto
            // se sabe de la versión nueva.
            if (updateNow) { updateNow = false; update?.let { Updater.start(this, it) } }
        }
        // If the report fails, the sales card is hidden rather than left showing old figures.
        call({ it.report(7) }, { report = null; render() }) { report = it; render() }
    }

    private fun render() {
        val account = session.account
        setupBar("Inicio", account?.businessName?.takeIf { it.isNotBlank() } ?: account?.brandName, false, true)
        menuActions = listOf(MenuAction("Actualizar") { refresh() })

        // Qué tan saludable está la red, de un vistazo.
        val r = routers
        // The online chip is left out while routers are loading or when there are none.
        setBarEnd(if (r.isNullOrEmpty()) null else onlineChip(r))

        val content = newScrollBody()

        account?.let { subscriptionBanner(it) }

        update?.let { Updater.banner(this, content, it) }        // versión nueva, si la hay

        error?.let { msg -> content.errorBox(msg) { refresh() } }

        // Lo de HOY primero: qué se cayó. El gráfico del negocio va después, en la tarjeta.
        if (alerts.isNotEmpty()) {
            content.sectionHeader("Avisos de hoy")
            content.group {
                for (n in alerts) listRow(
                    if (n.kind == "down") "bell" else "check",
                    Alerts.title(n),
                    Fmt.ago(n.createdAt),
                    if (n.kind == "down") C.bad else C.ok,
                    Alerts.text(n),
                    n.routerId != null,
                ) {
                    n.routerId?.let { id ->
                        startActivity(Intent(this@HomeActivity, RouterActivity::class.java).putExtra(RouterActivity.EXTRA_ID, id))
                    }
                }
            }.margins(bottom = 12)
        }

        // La tarjeta del día: fichas, valor y equipos.
        report?.let { todayCard(it, account?.currency ?: "$") }

        // Atajos a lo que no es un MikroTik pero también se cobra por la app.
        if ((account?.pppoeLimit ?: 0) > 0 || account?.shopEnabled == true) {
            content.group {
                if ((account?.pppoeLimit ?: 0) > 0) listRow(
                    "users", "Abonados PPPoE",
                    sub = "Cobrar, cortar y recordar pagos",
                ) { startActivity(Intent(this@HomeActivity, PppoeActivity::class.java)) }
                if (account?.shopEnabled == true) listRow(
                    "wallet", "Venta en l\u00ednea",
                    sub = "Ventas y clientes del portal",
                ) { startActivity(Intent(this@HomeActivity, ShopActivity::class.java)) }
            }.margins(bottom = 4)
        }

        // The account counts as locked only when it is known and inactive. A null account (not yet
        // loaded) leaves "Agregar" and the floating button available.
        val locked = account != null && !account.subscriptionActive
        content.sectionHeader(
            "Equipos", action = if (locked) null else "Agregar",
            onAction = { startActivity(Intent(this, DiscoverActivity::class.java)) },
        )

        // Loading text shows only before any router result. If the first load fails, the error box
        // stands alone with no loading text.
        if (r == null && error == null) {
            content.muted("Cargando equipos...").margins(start = 4)
        } else if (r != null && r.isEmpty()) {
            content.card {
                label("Conecte su primer MikroTik", 16f, bold = true)
                muted("La app lo busca en la red de este teléfono y lo deja conectado por VPN, sin Winbox.").margins(top = 4, bottom = 14)
                primaryButton("Agregar equipo MikroTik", icon = "plus") {
                    startActivity(Intent(this@HomeActivity, DiscoverActivity::class.java))
                }
                // Guía en video de cómo conectarlo.
                outlineButton("Ver cómo se hace (video)", icon = "play") {
                    startActivity(Intent(this@HomeActivity, GuideActivity::class.java))
                }.margins(top = 8)
            }
        } else if (r != null) {
            content.group {
                r.forEach { routerRow(this, it) }
            }
        }

        // Lugar abajo para que el botón flotante no tape la última fila. El botón solo sale
        // si hay equipos y la cuenta no está bloqueada.
        content.space(80)
        // `r` is known to be non-empty here, so `generate` always receives at least one router.
        if (!locked && !r.isNullOrEmpty()) {
            showFab("Generar fichas", icon = "ticket") { generate(r) }
        }

        bottomNav(Tab.INICIO)
    }

    /** Estado de la red en un vistazo: cuántos en línea sobre el total. */
    private fun onlineChip(rs: List<RouterDevice>): LinearLayout {
        // The color comes from the online count. For example, 5 of 5 is ok, 0 of 5 is bad and 3 of
        // 5 is warn.
        val onl = rs.count { it.status == "online" }
        return LinearLayout(this).apply {
            statusLine(
                "$onl de ${rs.size} en línea",
                when {
                    onl == rs.size -> C.ok
                    onl == 0 -> C.bad
                    else -> C.warn
                },
                13f,
            ).apply {
                background = rounded(context, C.surface, 10)
                setPadding(dp(12), dp(8), dp(12), dp(8))
            }
        }
    }

    /**
     * «¿Cuánto he vendido?» de un vistazo: fichas y valor de HOY con el gráfico de la semana
     * al lado y, debajo, tres números chicos (los 7 días y el estado de la red).
     */
    private fun todayCard(r: ReportSummary, cur: String) {
        val today = LocalDate.now()
        // These are the last seven local dates, oldest first, so index 6 is today and index 5 is
        // yesterday.
        val last7 = (6 downTo 0).map { today.minusDays(it.toLong()) }
        val byDay = r.byDay.associateBy { it.key }
        // Report rows are matched by their key against the ISO date string (yyyy-MM-dd). Days with
        // no row count as 0, and a value that does not parse counts as 0.0.
        val qty = last7.map { byDay[it.toString()]?.quantity ?: 0 }
        val amount = last7.map { byDay[it.toString()]?.value?.toDoubleOrNull() ?: 0.0 }
        // `dayOfWeek.value` runs from 1 (Monday) to 7 (Sunday), hence the minus one when indexing
        // the seven-letter string.
        val letters = last7.map { "LMMJVSD"[it.dayOfWeek.value - 1].toString() }
        // Today minus yesterday in tickets. For example, 8 against 5 shows "3 más que ayer", and
        // equal counts add no suffix.
        val growth = qty[6] - qty[5]

        body.card {
            row(false) {
                gravity = Gravity.BOTTOM
                column {
                    muted("Generadas hoy")
                    bigNumber(Fmt.amount(cur, amount[6])).margins(top = 2)
                    muted(
                        buildString {
                            append("${qty[6]} ficha${if (qty[6] == 1) "" else "s"}")
                            when {
                                growth > 0 -> append(" · $growth más que ayer")
                                growth < 0 -> append(" · ${-growth} menos que ayer")
                            }
                        },
                    )
                }.weight(1f)
                add(MiniBars(context, amount, letters), LinearLayout.LayoutParams(dp(112), dp(74)))
            }
            // A width of -1 (match parent) and a height of 1 px draw a full-width divider line.
            add(View(context).apply { setBackgroundColor(C.line) }, LinearLayout.LayoutParams(-1, 1))
                .margins(top = 14, bottom = 12)
            // Counts as 0 of 0 while routers have not loaded.
            val onl = routers?.count { it.status == "online" } ?: 0
            row(spacing = 24) {
                listOf(
                    "${qty.sum()}" to "fichas en 7 días",
                    Fmt.amount(cur, amount.sum()) to "valor en 7 días",
                    "$onl/${routers?.size ?: 0}" to "equipos en línea",
                ).forEach { (big, small) ->
                    column {
                        label(big, 17f, bold = true)
                        label(small, 12f, color = C.muted)
                    }
                }
            }
        }
    }

    private fun routerRow(parent: LinearLayout, r: RouterDevice) {
        // Only "offline" dims the row. Any status other than online or offline falls into the "not
        // installed" case.
        val dead = r.status == "offline"
        val (estado, color) = when (r.status) {
            "online" -> "En línea · ${Fmt.ago(r.lastSeenAt)}" to C.ok
            "offline" -> "Sin conexión · ${Fmt.ago(r.lastSeenAt)}" to C.bad
            else -> "Falta instalar la conexión" to C.warn
        }
        parent.row(spacing = 14) {
            setPadding(dp(12), dp(13), dp(12), dp(13))
            add(RouterThumb(context, color, dead), LinearLayout.LayoutParams(dp(58), dp(38)))
            column {
                label(r.name, 15f, color = if (dead) C.text2 else C.text, bold = true, maxLines = 1)
                // Drops any parenthesized suffix and caps the text at 22 characters, so "Model X
                // (arm)" becomes "Model X". A blank result is omitted from the line.
                val modelo = r.boardName.substringBefore(" (").take(22).takeIf { it.isNotBlank() }
                // Keeps the major and minor version from the first word, so "7.14.2 (stable)"
                // becomes "v7.14".
                val ros = r.rosVersion.takeIf { it.isNotBlank() }?.let { "v" + it.substringBefore(" ").split(".").take(2).joinToString(".") }
                // Null parts are skipped, so the separator only appears between pieces that are
                // present.
                label(listOf(modelo, ros, Fmt.vpnName(r.vpnType)).filterNotNull().joinToString(" · "), 12.5f, color = C.muted, maxLines = 1).margins(top = 2)
                statusLine(estado, color, 12f).margins(top = 5)
            }.weight(1f)
            iconView("chev", C.faint, 16)
        }.apply {
            // A transparent base keeps the row background clear while still showing touch
            // feedback.
            background = ripple(parent.context, ColorDrawable(0))
            isClickable = true
            setOnClickListener {
                startActivity(Intent(this@HomeActivity, RouterActivity::class.java).putExtra(RouterActivity.EXTRA_ID, r.id))
            }
        }
    }

    /** Elige el equipo para generar fichas: los en línea o, si no hay, los ya instalados. */
    private fun generate(list: List<RouterDevice>) {
        val onl = list.filter { it.status == "online" }
        // Online routers are preferred. If none are online, every router except "pending" ones is
        // offered, offline ones included.
        val candidatos = onl.ifEmpty { list.filter { it.status != "pending" } }
        when {
            candidatos.isEmpty() -> toast("Ningún equipo está conectado todavía")
            candidatos.size == 1 -> generateOpen(candidatos[0])
            else -> choose("¿En qué equipo?", candidatos.map { it.name }) {
                generateOpen(candidatos[it])
            }
        }
    }

    /** Abre «Generar fichas» para el equipo elegido. */
    private fun generateOpen(r: RouterDevice) {
        startActivity(Intent(this, GenerateActivity::class.java).putExtra("router_id", r.id))
    }

    private fun subscriptionBanner(acc: Account) {
        val active = acc.subscriptionActive
        val days = acc.daysLeft
        // A null `daysLeft` becomes 999, so the plan never counts as expiring soon. The warning
        // applies only at 5 days or fewer without automatic renewal from balance. For example, 3
        // days without it shows "Su plan vence en 3 días".
        val soon = (days ?: 999) <= 5 && !acc.renewsWithBalance
        // Active plans that are not close to expiring get no banner.
        if (active && !soon) return
        val color = if (!active) C.bad else C.warn
        val text = when {
            !active && acc.status == "suspended" -> "Cuenta suspendida"
            !active -> "Su plan venció"
            else -> "Su plan vence en $days día${if (days == 1) "" else "s"}"
        }
        val sub = buildString {
            append(text)
            acc.planExpiresAt?.let { append(" · " + Fmt.date(it)) }
            if (!active) append("\nSus MikroTik siguen funcionando; solo se pausa la administración desde la app.")
        }
        body.noticeBox(sub, color)
        body.row(spacing = 10) {
            primaryButton("Renovar plan", icon = "wallet") {
                startActivity(Intent(this@HomeActivity, BillingActivity::class.java))
            }.weight(1f)
            outlineButton("WhatsApp", icon = "chat") {
                // Support contact details are fetched when the button is tapped, then the chat
                // opens with a prefilled renewal message.
                call({ it.info() }) {
                    WhatsApp.support(this@HomeActivity, it.supportWhatsapp,
                        "quiero renovar mi plan")
                }
            }
        }.margins(top = 8, bottom = 12)
    }

    /**
     * `EXTRA_UPDATE` is read in both `onCreate` and `onNewIntent`, so a request to update works
     * whether or not this screen is already open.
     */
    companion object {
        /** Extra que pide arrancar la actualización en cuanto se sabe que hay una versión nueva. */
        const val EXTRA_UPDATE = "update"
    }
}
