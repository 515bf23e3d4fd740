/*
 * Shows the admin dashboard from three separately fetched pieces of state: stats, payment
 * reminders and the account list. load() starts one call for each, and every success callback
 * stores its result and calls render(), which builds the screen again from these fields, so each
 * part appears as soon as its reply arrives. Filter chips only re-render the list that is already
 * loaded, while the search button fetches it again. A tap on a reminder goes through remind(),
 * which may first save a phone number, then opens WhatsApp, marks the reminder as sent and
 * reloads.
 */
package com.obnelor.hotspot.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import com.obnelor.hotspot.data.Account
import com.obnelor.hotspot.data.AdminAccountUpdate
import com.obnelor.hotspot.data.AdminStats
import com.obnelor.hotspot.data.PlanTier
import com.obnelor.hotspot.data.Reminder
import com.obnelor.hotspot.util.Fmt
import kotlinx.coroutines.Job

/**
 * Super admin's home screen: business stats, subscriptions about to end (with
 * WhatsApp reminders) and a filterable list of every client account.
 */
class AdminActivity : BaseActivity() {

    /**
     * Stays null until adminStats() succeeds, and render() skips the whole stats block while it is
     * null.
     */
    private var stats: AdminStats? = null
    private var reminders: List<Reminder> = emptyList()
    /**
     * Null means not loaded yet, so render() shows "Cargando..." (unless error is set) and stops
     * before the chips. An empty list still shows the chips with zero counts and the empty-group
     * message.
     */
    private var accounts: List<Account>? = null
    /**
     * Only the accounts call sets this, on failure, and its success clears it; stats and reminder
     * failures are ignored.
     */
    private var error: String? = null
    /**
     * Holds a key from FILTERS, and any key that matches() does not know lets every account
     * through.
     */
    private var filter = "all"
    /**
     * Holds the trimmed text from the last "Buscar" press, not what is currently typed in the
     * field.
     */
    private var search = ""
    private var accountsJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupBar("Clientes", "Cuentas de quienes usan su sistema", back = false)
        bottomNav(Tab.CLIENTES)
        menuActions = listOf(
            MenuAction("Actualizar") { load() },
            MenuAction("Pagos") { startActivity(Intent(this, PaymentsActivity::class.java)) },
            MenuAction("Cobros y medios de pago") {
                startActivity(Intent(this, BillingConfigActivity::class.java)) }
        )
        load()
    }

    /**
     * Reloads whenever the activity comes back after being stopped, so changes made in the screens
     * it opens show up here.
     */
    override fun onRestart() {
        super.onRestart()
        load()
    }

    private fun load() {
        // Renders the current state before any reply arrives. The empty failure handlers keep the
        // old stats and reminders when their reload fails.
        render()
        call({ it.adminStats() }, {}) { stats = it; render() }
        call({ it.reminders() }, {}) { reminders = it; render() }
        // A blank search is sent as null so the server returns every account. A newer load cancels
        // the older one, so its list never replaces the newer one.
        accountsJob?.cancel()
        accountsJob = call({ it.adminAccounts(search.ifBlank { null }) },
            { error = it; render() }) {
            accounts = it
            error = null
            render()
        }
    }

    private fun render() {
        val root = newScrollBody()

        stats?.let { s ->
            root.row {
                statTile("Ingreso al mes",
                    Fmt.amount("$", s.monthlyIncomeUsd), C.ok)
                statTile("Cobrado 30 d", Fmt.amount("$", s.income30dUsd))
                statTile("Saldo clientes", Fmt.amount("$", s.balanceTotalUsd))
            }.margins(bottom = 8)
            root.row {
                statTile("Activas", s.accountsActive.toString(), C.ok)
                statTile("En prueba", s.accountsTrial.toString(), C.warn)
                statTile("Vencidas", s.accountsExpired.toString(),
                    if (s.accountsExpired > 0) C.bad else C.text)
            }.margins(bottom = 8)
            // A status missing from the map counts as zero.
            val online = s.routersByStatus["online"] ?: 0
            val offline = s.routersByStatus["offline"] ?: 0
            val byPlan = s.accountsByPlan.entries.joinToString(" · ") {
                "${PlanTier.nameOf(it.key)} ${it.value}"
            }
            val pending = s.routersByStatus["pending"] ?: 0
            root.muted("Pagando por plan: $byPlan\n" +
                "MikroTik: $online en línea · $offline sin conexión · $pending por conectar\n" +
                "Fichas generadas por todos (30 días): ${s.vouchers30d} · " +
                "Vencen en 7 días: ${s.accountsExpiring7d}" +
                if (s.accountsSuspended > 0) " · Suspendidas: ${s.accountsSuspended}" else "")
                .margins(bottom = 10, top = 4)
            if (s.paymentsPending > 0) {
                root.group {
                    listRow("wallet", "Pagos por aprobar",
                        s.paymentsPending.toString(), C.warn) {
                        startActivity(Intent(this@AdminActivity, PaymentsActivity::class.java))
                    }
                }.margins(bottom = 12)
            }
        }

        if (reminders.isNotEmpty()) {
            root.sectionHeader("Por vencer: recordar pago")
            root.group {
                for (r in reminders) {
                    // expired takes priority over daysLeft; otherwise 0 gives "Vence hoy", 1 gives
                    // "Vence en 1 día" and 3 gives "Vence en 3 días".
                    val quando = if (r.expired)
                        "Venció el ${Fmt.date(r.planExpiresAt)}"
                    else if (r.daysLeft == 0) "Vence hoy"
                    else "Vence en ${r.daysLeft} día${if (r.daysLeft == 1) "" else "s"}"
                    val sent = r.remindedAt?.let { " · recordado ${Fmt.date(it)}" } ?: ""
                    // The label and colour reflect remindedAt, but tapping the row calls remind()
                    // even when the client was already reminded.
                    listRow("chat", r.businessName,
                        if (r.remindedAt != null) "Recordado" else "Recordar",
                        if (r.remindedAt != null) C.muted else C.primary,
                        "$quando · ${Fmt.usd(r.monthlyUsd)}/mes$sent") {
                        remind(r)
                    }
                }
            }.margins(bottom = 12)
        }

        // lateinit because the field is created inside the row lambda and only read later, when
        // the button is clicked.
        lateinit var searchField: EditText
        root.row {
            searchField = field("Buscar por nombre o correo", search).weight(1f)
            outlineButton("Buscar") {
                // The search text is read only here, and load() then refetches stats and reminders
                // as well as the accounts.
                search = searchField.text.toString().trim()
                load()
            }
        }.margins(bottom = 10)
        error?.let { root.errorBox(it) { load() } }

        val all = accounts
        if (all == null) {
            if (error == null) root.muted("Cargando...")
            return
        }

        // Counts use the full list for every filter, so the chip numbers stay the same whichever
        // chip is selected.
        val counts = FILTERS.associate { (key, _) ->
            key to all.count { matches(it, key) }
        }
        // Changing the chip only re-renders; it does not fetch again.
        root.chips(FILTERS.map { (key, label) -> key to "$label ${counts[key]}" }, filter) {
            filter = it
            render()
        }
        root.space(8)

        val shown = all.filter { matches(it, filter) }
        if (shown.isEmpty()) root.empty("No hay clientes en este grupo.")
        for (a in shown) {
            root.card({
                startActivity(Intent(this, AdminAccountActivity::class.java)
                    .putExtra(AdminAccountActivity.EXTRA_ID, a.id))
            }) {
                row {
                    label(a.businessName, 16f, bold = true).weight(1f)
                    val (text, color) = state(a)
                    pill(text, color)
                }
                muted(a.email + (if (a.phone.isNotBlank()) "  |  ${a.phone}" else ""))
                // Super admin cards show only the name, the pill and the contact line.
                if (!a.isSuperAdmin) {
                    muted("Plan ${a.plan} · ${Fmt.amount("$", a.monthlyUsd)}/mes · " +
                        "vence ${a.planExpiresAt?.let { Fmt.date(it) } ?: "nunca"}")
                    muted(
                        "MikroTik ${a.routersOnline}/${a.routersCount} en línea · " +
                        "fichas del mes ${a.vouchersMonth}" +
                        (if (a.hasBalance) " · saldo ${Fmt.amount("$", a.balanceUsd)}" else "") +
                        " · entró ${a.lastLoginAt?.let { Fmt.ago(it) } ?: "nunca"}")
                }
            }
        }
    }

    /**
     * The order of the branches decides the label: super admin, then suspended, then not
     * subscribed, then unpaid. Only paid, active accounts reach the countdown, where a null
     * daysLeft counts as 99 and so shows "Activa", and daysLeft 5 shows "Vence pronto".
     */
    private fun state(a: Account): Pair<String, Int> = when {
        a.isSuperAdmin -> "Admin" to (if (C.dark) 0xFFC4B5FD.toInt() else 0xFF7C3AED.toInt())
        a.status == "suspended" -> "Suspendida" to C.bad
        !a.subscriptionActive -> "Vencida" to C.bad
        !a.hasPaid -> "En prueba" to C.warn
        else -> {
            val soon = (a.daysLeft ?: 99) <= 5
            if (soon) "Vence pronto" to C.warn else "Activa" to C.ok
        }
    }

    /**
     * Groups can overlap, so the chip counts can add up to more than the total. "soon" uses a
     * 7-day window while the pill uses 5, so an account with daysLeft 6 counts as "soon" but shows
     * "Activa". "expired" requires status "active", so a suspended account falls only under
     * "suspended".
     */
    private fun matches(a: Account, f: String): Boolean = when (f) {
        "active" -> !a.isSuperAdmin && a.subscriptionActive && a.status == "active"
        "trial" -> !a.isSuperAdmin && a.subscriptionActive && !a.hasPaid
        "soon" -> !a.isSuperAdmin && a.subscriptionActive && a.planExpiresAt != null &&
            (a.daysLeft ?: 99) <= 7
        "expired" -> !a.isSuperAdmin && a.status == "active" && !a.subscriptionActive
        "suspended" -> a.status == "suspended"
        "balance" -> a.hasBalance
        else -> true
    }

    private fun remind(r: Reminder) {
        // A usable number uses the server's whatsappUrl directly, with no dialog.
        if (r.phoneOk) {
            remindSend(r, r.whatsappUrl)
            return
        }
        // Sin número usable: se captura uno y se guarda en la cuenta antes de abrir WhatsApp.
        lateinit var number: EditText
        formDialog("WhatsApp de ${r.businessName}", "Abrir WhatsApp", {
            muted(
                if (r.phone.isBlank()) "Este cliente no dejó su número."
                else "El número no tiene código de país.", 13f)
            space(6)
            number = labeledField(
                "Número con código de país", r.phone,
                InputType.TYPE_CLASS_PHONE, "+58 424 1234567")
        }) {
            val phone = number.text.toString().trim()
            // The number must start with "+" and have at least 8 digits, so "+58 4241" (6 digits)
            // is rejected.
            if (!phone.startsWith("+") || phone.count { it.isDigit() } < 8) {
                toast("Escriba el número con + y código de país, ej. +58 424 1234567")
                return@formDialog false
            }
            // WhatsApp opens only after the number is saved, using a link built from the typed
            // number and the reminder message.
            call({ it.adminUpdate(r.id, AdminAccountUpdate(phone = phone)) }) {
                remindSend(r, WhatsApp.link(phone, r.message))
            }
            // Returns true as soon as the save has started, without waiting for it to finish.
            true
        }
    }

    private fun remindSend(r: Reminder, url: String) {
        // The reminder is marked as sent right after WhatsApp is opened, and the reload then shows
        // the row as "Recordado".
        WhatsApp.open(this, url)
        call({ it.reminderSent(r.id) }, {}) { load() }
    }

    companion object {
        /**
         * Each pair maps a key that matches() checks to a chip label, and the list order is the
         * chip order.
         */
        private val FILTERS = listOf(
            "all" to "Todas",
            "active" to "Activas",
            "trial" to "En prueba",
            "soon" to "Vencen pronto",
            "expired" to "Vencidas",
            "suspended" to "Suspendidas",
            "balance" to "Con saldo"
        )
    }
}
