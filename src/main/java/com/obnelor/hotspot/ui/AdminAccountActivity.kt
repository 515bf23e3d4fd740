/*
 * Shows one customer account to an admin on a single scrolling screen and sends the admin's edits
 * back. onCreate reads the account id from the intent and starts two requests, one for the billing
 * plans and one for the account detail. Each reply stores its result in a field and calls render,
 * which rebuilds the whole body from detail, error, plans and allActivity. Most edits go through
 * update, which posts an AdminAccountUpdate and then calls load so the screen shows the server's
 * new state. Balance adjustments and deletion use their own calls.
 */
package com.obnelor.hotspot.ui

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import com.obnelor.hotspot.data.Account
import com.obnelor.hotspot.data.AccountDetail
import com.obnelor.hotspot.data.ActivityRow
import com.obnelor.hotspot.data.AdminAccountUpdate
import com.obnelor.hotspot.data.BalanceAdjust
import com.obnelor.hotspot.data.PlanTier
import com.obnelor.hotspot.util.Fmt
import kotlinx.coroutines.Job
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/** Ficha de un cliente: el plan con sus límites, el vencimiento, el saldo, los equipos, los
 *  MikroTik, las fichas y los pagos. Acá se le ajusta el plan, se le suma o resta saldo, se le
 *  extiende el vencimiento, se le cambia un límite, se lo suspende o se lo elimina. */
class AdminAccountActivity : BaseActivity() {

    /**
     * Read from the EXTRA_ID intent extra, falling back to 0 when it is absent. Every request on
     * this screen uses this id, except deletion and balance changes, which use the loaded
     * account's id.
     */
    private var accountId = 0
    /**
     * Stays null until the first detail request succeeds. While it is null, render shows only the
     * loading text or the error box.
     */
    private var detail: AccountDetail? = null
    /**
     * Holds the message from the last failed detail request. The next successful load clears it.
     */
    private var error: String? = null
    /**
     * Stays empty until the billing request succeeds, so the plan chips have no options until
     * then.
     */
    private var plans: List<PlanTier> = emptyList()
    /**
     * When false, the activity list shows only the first 15 rows. The "see all" link sets it to
     * true, and load never resets it.
     */
    private var allActivity = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        accountId = intent.getIntExtra(EXTRA_ID, 0)
        setupBar("Cliente")
        menuActions = listOf(MenuAction("Actualizar") { load() })
        // The failure handler is empty, so a failed billing request just leaves the plan chips
        // empty. On success it re-renders, because render reads plans only when building the
        // detail.
        call({ it.adminBilling() }, {}) { plans = it.plans; render() }
        load()
    }

    private fun load() {
        // Redraws before fetching, so a refresh keeps showing the current detail (or the loading
        // text) until the reply arrives.
        render()
        call({ it.adminAccountDetail(accountId) }, { error = it; render() }) { detail = it; error = null; render() }
    }

    /**
     * Uses the form of call that takes no failure handler. On success it shows the given toast
     * text and reloads the detail, so every edit is followed by a fresh server read.
     */
    private fun update(req: AdminAccountUpdate, done: String): Job =
        call({ it.adminUpdate(accountId, req) }) { toast(done); load() }

    private fun render() {
        // Every render starts from a new scroll body, so all sections below are built again from
        // the current fields.
        val host = newScrollBody()
        // If a reload fails while detail is already set, the error box appears above the old data
        // instead of replacing it.
        if (error != null) host.errorBox(error!!) { load() }
        val d = detail
        if (d == null) { if (error == null) host.muted("Cargando el cliente..."); return }
        val a = d.account
        setupBar(a.businessName, a.email)
        // Super-admin accounts hide the plan and expiry actions, the balance section, the
        // password, session, suspend and delete actions, and the "never paid" pill.
        val noCobro = a.isSuperAdmin

        host.card {
            row {
                label(a.businessName, 19f, bold = true).weight(1f)
                val (text, color) = accountState(a); pill(text, color)
            }
            muted(a.email + if (a.phone.isNotBlank()) "  ·  ${a.phone}" else "").margins(top = 2)
            row(spacing = 8) {
                pill("Plan ${a.plan}", C.primary)
                if (!a.hasPaid && !noCobro) pill("Nunca ha pagado", C.warn)
                if (a.renewsWithBalance) pill("Se renueva con saldo", C.ok)
            }.margins(top = 8)
            if (a.phone.isNotBlank())
                linkButton("Escribirle por WhatsApp") {
                    val url = WhatsApp.link(a.phone, "Hola ${a.businessName}, le escribe ${a.brandName}.")
                    WhatsApp.open(this@AdminAccountActivity, url)
                }.margins(top = 4)
        }

        host.row {
            // The tile turns to the warning colour only when routers exist and some are offline.
            // For example, 2/3 gives warn, while 0/0 and 3/3 give ok.
            statTile("En línea", "${a.routersOnline}/${a.routersCount}",
                if (a.routersCount > 0 && a.routersOnline < a.routersCount) C.warn else C.ok)
            statTile("Fichas del mes", d.stats.vouchersMonth.toString())
        }.margins(top = 4, bottom = 8)
        host.row {
            statTile("Pagado en total", Fmt.amount("$", a.paidUsd), C.ok)
            statTile("Saldo", Fmt.amount("$", a.balanceUsd))
        }.margins(bottom = 4)

        // Plan y vencimiento.
        host.sectionHeader("Plan y vencimiento")
        host.card {
            infoRow("Plan", a.plan)
            infoRow("Paga al mes", Fmt.usd(a.monthlyUsd))
            // A null expiry means the account never expires. Otherwise the date is followed by the
            // daysText wording, and the row turns red once the subscription is inactive.
            infoRow("Vence", a.planExpiresAt?.let { "${Fmt.date(it)} · ${daysText(a)}" } ?: "Sin fecha (no vence)",
                if (a.subscriptionActive) C.text else C.bad)
            infoRow("Fichas", if (a.vouchersLimit > 0) "${a.vouchersLimit} por MikroTik al mes" else "Sin límite")
            infoRow("MikroTik", "${a.routersCount} en uso de ${a.maxRouters}")
            infoRow("Acceso remoto", if (a.remoteAccess) "Sí" else "No")
            infoRow("Redes privadas", "${d.pools.size} en uso de ${a.maxPools}")
            infoRow("RADIUS central", if (a.radiusEnabled) "Activo" else "No",
                if (a.radiusEnabled) C.ok else C.text)
            infoRow("Abonados PPPoE",
                if (a.pppoeLimit > 0) "Hasta ${a.pppoeLimit}" + if (a.pppoeBlocks == 0) " (prueba)" else "" else "No")
            // shopEnabled wins. An account that is allowed but not enabled shows the trial text.
            infoRow("Venta en línea", if (a.shopEnabled) "Sí" else if (a.shopAllowed) "En la prueba" else "No")
            d.remindedAt?.let { infoRow("Último recordatorio", Fmt.dateTime(it)) }

            if (!noCobro) {
                space(10)
                label("Cambiar plan", 14f, bold = true).margins(bottom = 6)
                // Solo se cambia el nivel: no cambia la fecha de vencimiento ni cobra.
                chips(plans.map { it.key to it.label }, a.planTier) { key ->
                    if (key == a.planTier) return@chips
                    // The chip key always comes from the plans list, so this looks up the full
                    // tier to show its label and voucher text in the confirmation.
                    val nuevo = plans.first { it.key == key }
                    confirm("Cambiar a ${nuevo.label}",
                        "Queda en plan ${nuevo.label} (${nuevo.vouchersText}) desde ya. No cambia la " +
                        "fecha de vencimiento ni cobra nada.", "Cambiar") {
                        update(AdminAccountUpdate(planTier = key), "Plan cambiado a ${nuevo.label}")
                    }
                }

                label("Extender (reactiva la cuenta)", 14f, bold = true).margins(top = 10, bottom = 6)
                // Chip keys are day counts kept as strings and parsed with toInt when sent. The
                // empty selected key leaves no chip highlighted. The request also sets the status
                // to active, so an extension reactivates the account.
                chips(listOf("7" to "+7 días", "30" to "+1 mes", "90" to "+3 meses", "365" to "+1 año"), "") { dias ->
                    confirm("Extender $dias días",
                        "Se suman $dias días ${if (a.subscriptionActive) "al vencimiento" else "desde hoy"}. " +
                        "No se cobra nada.", "Extender") {
                        update(AdminAccountUpdate(status = "active", extendDays = dias.toInt()),
                            "Plan extendido $dias días")
                    }
                }
                linkButton("Poner una fecha de vencimiento") { pickDate(a) }
                linkButton("Cambiar límites (equipos, redes, acceso remoto)") { limitsDialog(a) }
                // The remove-expiry link appears only while an expiry date is set.
                if (a.planExpiresAt != null)
                    linkButton("Quitar el vencimiento", C.bad) {
                        confirm("¿Quitar el vencimiento?",
                            "La cuenta de ${a.businessName} queda sin fecha: no vence nunca y no se le " +
                            "cobra. Úselo solo para cuentas suyas o de cortesía.", "Quitar vencimiento", true) {
                            update(AdminAccountUpdate(clearExpiration = true), "Ahora la cuenta no vence")
                        }
                    }
            }
        }

        // Saldo y movimientos.
        if (!noCobro) {
            host.sectionHeader("Saldo a favor")
            host.card {
                row {
                    bigNumber(Fmt.usd(a.balanceUsd), 24f).weight(1f)
                    outlineButton("Sumar o restar") { balanceDialog(a) }
                }
                if (d.moves.isEmpty()) muted("Sin movimientos.").margins(top = 6)
            }
            if (d.moves.isNotEmpty()) host.group {
                // Only the eight most recent entries of the list are drawn.
                d.moves.take(8).forEach { moveRow(it) }
            }
        }

        // Cuenta y acceso.
        host.sectionHeader("Cuenta")
        host.card {
            infoRow("Correo", a.email)
            infoRow("Teléfono", a.phone.ifBlank { "No dejó" })
            infoRow("Registrado", Fmt.dateTime(a.createdAt))
            infoRow("Último ingreso", a.lastLoginAt?.let { "${Fmt.dateTime(it)} (${Fmt.ago(it)})" } ?: "Nunca")
            infoRow("Ingresos (30 días)", d.stats.logins30d.toString())
            infoRow("Claves incorrectas (30 días)", d.stats.failedLogins30d.toString(),
                if (d.stats.failedLogins30d >= 5) C.bad else C.text)
            infoRow("Aceptó los términos",
                a.termsAcceptedAt?.let { Fmt.dateTime(it) } ?: "No consta (app anterior)")
        }

        // MikroTik.
        host.sectionHeader("MikroTik (${d.routers.size})")
        if (d.routers.isEmpty()) host.empty("Todavía no agregó ningún MikroTik.")
        d.routers.forEach { r ->
            host.card {
                row {
                    label(r.name, 16f, bold = true).weight(1f)
                    val (txt, color) = routerStatus(r.status); pill(txt, color)
                }
                // The line joins the board name, the RouterOS version and the identity, but the
                // identity only when it is non-blank and differs from the router's name. Blank or
                // null parts are dropped, so a router with only a version shows just "RouterOS"
                // plus that version.
                val equipo = listOf(r.boardName, if (r.rosVersion.isNotBlank()) "RouterOS ${r.rosVersion}" else null,
                    r.identity.takeUnless { it.isBlank() || it == r.name })
                    .filterNotNull().filter { it.isNotBlank() }.joinToString(" · ")
                muted(equipo.ifBlank { "Sin datos del equipo todavía" })
                infoRow("Conexión", "${Fmt.vpnName(r.vpnType)} · ${r.tunnelIp}")
                infoRow("Visto", r.lastSeenAt?.let { Fmt.ago(it) } ?: "Nunca")
                infoRow("Fichas", "${r.vouchersMonth}" +
                    (if (a.vouchersLimit > 0) " de ${a.vouchersLimit}" else "") + " este mes · ${r.vouchersTotal} en total")
                if (r.hotspotDns.isNotBlank()) infoRow("DNS del hotspot", r.hotspotDns)
                // Any other radiusState value adds no RADIUS row at all.
                when (r.radiusState) {
                    "central" -> infoRow("RADIUS", "Central (User Manager)", C.ok)
                    "on" -> infoRow("RADIUS", "Conectado al central", C.ok)
                }
                infoRow("Agregado", Fmt.date(r.createdAt))
                // The last error is shown only while the router is not online, so an old error is
                // hidden once it reconnects.
                if (r.lastError.isNotBlank() && r.status != "online")
                    label(r.lastError, 12.5f, color = C.bad).margins(top = 4)
            }
        }

        // Fichas.
        host.sectionHeader("Fichas")
        host.card {
            infoRow("Este mes", d.stats.vouchersMonth.toString())
            // Adds the plural "s" unless there is exactly one batch. Two batches read "en 2
            // lotes", and one reads "en 1 lote".
            infoRow("Últimos 30 días", "${d.stats.vouchers30d} en ${d.stats.batches30d} lote" +
                if (d.stats.batches30d == 1) "" else "s")
            infoRow("Valor (30 días)", Fmt.amount(a.currency, d.stats.value30d))
            infoRow("En total", d.stats.vouchersTotal.toString())
        }
        if (d.batches.isNotEmpty()) host.group {
            d.batches.take(10).forEach { b ->
                val total = (b.price.toDoubleOrNull() ?: 0.0) * b.quantity
                listRow("ticket",
                    title = "${b.quantity} fichas · ${b.profile}",
                    value = if (total > 0) Fmt.amount(a.currency, total) else null,
                    detail = "${b.routerName} · ${Fmt.dateTime(b.createdAt)}")
            }
        }

        // Pagos.
        host.sectionHeader("Pagos (${d.payments.size})")
        if (d.payments.isEmpty()) host.empty("No ha reportado pagos.")
        else host.group {
            d.payments.take(20).forEach { p ->
                val (status, color) = paymentStatus(p.status)
                // Top-ups take priority over RADIUS activations. All other payments are described
                // by the plan they bought plus the months paid.
                val desc = when {
                    p.isTopup -> "Recarga de saldo"
                    p.isRadius -> "Activación del RADIUS central"
                    else -> Pricing.planText(p.routers, p.remoteAccess, p.pools, PlanTier.nameOf(p.planTier),
                        p.pppoeBlocks, shop = p.shop) + " · ${Pricing.months(p.months)}"
                }
                val left = Fmt.usd(p.amountUsd)
                // A blank method shows as "-", and the reference is appended only when present.
                val right = "$desc · ${p.method.ifBlank { "-" }}${if (p.reference.isNotBlank()) " ref. ${p.reference}" else ""} · ${Fmt.date(p.createdAt)}"
                listRow("wallet", left, status, color, right)
            }
        }

        // Dispositivos de acceso remoto y redes privadas.
        if (d.remoteClients.isNotEmpty() || d.pools.isNotEmpty()) {
            host.sectionHeader("Acceso remoto")
            host.group {
                d.remoteClients.forEach { c ->
                    listRow("lock", c.name, Fmt.vpnName(c.kind),
                        detail = "${c.tunnelIp} · desde ${Fmt.date(c.createdAt)}")
                }
                d.pools.forEach { p ->
                    listRow("network", p.name.ifBlank { p.realNet }, p.status,
                        if (p.status == "active") C.ok else C.warn,
                        detail = "${p.realNet} → ${p.virtualNet} · ${p.routerName}")
                }
            }
        }

        // Caídas.
        if (d.events.isNotEmpty()) {
            host.sectionHeader("Caídas de equipos (30 días)")
            host.group {
                d.events.take(10).forEach { e ->
                    listRow(null, title = "${e.routerName} ${if (e.kind == "down") "se cayó" else "volvió"}",
                        value = Fmt.dateTime(e.createdAt),
                        valueColor = if (e.kind == "down") C.bad else C.ok)
                }
            }
        }

        // Actividad: la bitácora, con las acciones del admin marcadas y la IP.
        host.sectionHeader("Actividad")
        host.muted("Lo que hizo la cuenta y lo que usted cambió en ella, con la IP desde donde se hizo.", 12.5f)
            .margins(bottom = 8, start = 4)
        if (d.activity.isEmpty()) host.empty("Sin actividad.")
        else {
            // The link below appears only when the list is collapsed and has more than 15 entries.
            // Tapping it re-renders the full list without a new request.
            val lista = if (allActivity) d.activity else d.activity.take(15)
            host.group { lista.forEach { activityRow(it) } }
            if (!allActivity && d.activity.size > 15)
                host.linkButton("Ver toda la actividad (${d.activity.size})") { allActivity = true; render() }
        }

        // Notas y acciones de peligro.
        host.sectionHeader("Notas y acciones")
        host.card {
            val notas = labeledField("Notas (solo las ve usted)", a.notes,
                hint = "Pagos, acuerdos, contacto...").apply { minLines = 2; isSingleLine = false }
            // Saves whatever is in the field when tapped. This is available for super-admins too,
            // since it sits outside the noCobro check.
            outlineButton("Guardar notas") { update(AdminAccountUpdate(notes = notas.text.toString()), "Notas guardadas") }

            if (!noCobro) {
                space(6)
                linkButton("Cambiar su contraseña") { passwordDialog(a) }
                linkButton("Cerrar sus sesiones en todos los teléfonos") {
                    confirm("Cerrar sesiones", "${a.businessName} tendrá que volver a entrar con su correo y contraseña.",
                        "Cerrar sesiones") {
                        update(AdminAccountUpdate(logoutAll = true), "Sesiones cerradas")
                    }
                }
                // Reactivation is sent right away, while suspension first asks for confirmation.
                if (a.status == "suspended") {
                    linkButton("Reactivar cuenta", C.ok) {
                        update(AdminAccountUpdate(status = "active"), "Cuenta reactivada")
                    }
                } else {
                    linkButton("Suspender cuenta", C.bad) {
                        confirm("Suspender", "La cuenta no podrá operar y sus MikroTik pierden la VPN " +
                            "(sus hotspot siguen funcionando). No se le cobra mientras esté suspendida.",
                            "Suspender", true) {
                            update(AdminAccountUpdate(status = "suspended"), "Cuenta suspendida")
                        }
                    }
                }
                linkButton("Eliminar cuenta", C.bad) {
                    confirm("Eliminar cuenta", "Se borra la cuenta, sus equipos, su historial y su saldo " +
                        "(${Fmt.usd(a.balanceUsd)}). Sus MikroTik pierden la VPN. No se puede deshacer.",
                        "Eliminar", true) {
                        // Deletion bypasses update because there is nothing left to reload. On
                        // success the screen closes.
                        call({ it.adminDelete(a.id) }) { toast("Cuenta eliminada"); finish() }
                    }
                }
            }
        }

        host.space(20)
    }

    // ---- Helpers de presentación ----

    private fun accountState(a: Account): Pair<String, Int> = when {
        // The checks run in order and the first match wins, so a suspended account whose
        // subscription is also expired still reads "Suspendida". A null daysLeft is treated as 99,
        // so it never counts as expiring soon. A daysLeft of 5 gives "Vence pronto", and 6 gives
        // "Activa".
        a.isSuperAdmin -> "Administrador" to C.primary
        a.status == "suspended" -> "Suspendida" to C.bad
        !a.subscriptionActive -> "Vencida" to C.bad
        !a.hasPaid -> "En prueba" to C.warn
        (a.daysLeft ?: 99) <= 5 -> "Vence pronto" to C.warn
        else -> "Activa" to C.ok
    }

    private fun daysText(a: Account): String {
        // An inactive subscription reads "vencido" whatever daysLeft holds. Otherwise 0 reads
        // "vence hoy", 1 reads "faltan 1 día" and 3 reads "faltan 3 días".
        if (!a.subscriptionActive) return "vencido"
        val days = a.daysLeft
        return when (days) {
            0 -> "vence hoy"
            else -> "faltan $days día" + if (days == 1) "" else "s"
        }
    }

    /** Una acción de la bitácora, como línea: quién la hizo (el cliente o usted), cuándo, la IP y
     *  qué pasó. Lo que no salió bien se marca de rojo. */
    private fun LinearLayout.activityRow(r: ActivityRow) {
        val quien = if (r.byAdmin) " (usted)" else ""
        // Joins the time, the IP and the detail with " · ", dropping the IP or detail when blank.
        val detalle = listOf(Fmt.dateTime(r.createdAt), r.ip.takeIf { it.isNotBlank() }?.let { "IP $it" },
            r.detail.takeIf { it.isNotBlank() }).filterNotNull().joinToString(" · ")
        // Only failed actions get a value, "Falló" in red. Successful ones show none.
        listRow(null, title = "${actionLabel(r.action)}$quien",
            value = if (!r.ok) "Falló" else null,
            valueColor = if (!r.ok) C.bad else C.muted, detail = detalle)
    }

    /**
     * Maps audit codes to readable text, and any unknown code is shown exactly as received.
     */
    private fun actionLabel(action: String) = when (action) {
        "login" -> "Entró a la app"
        "login_failed" -> "Clave incorrecta"
        "register" -> "Se registró"
        "password_change" -> "Cambió su contraseña"
        "vouchers" -> "Generó fichas"
        "router_add" -> "Agregó un MikroTik"
        "router_vpn" -> "Cambió la VPN de un MikroTik"
        "router_rotate" -> "Renovó las claves de un MikroTik"
        "router_delete" -> "Quitó un MikroTik"
        "pool_add" -> "Agregó una red privada"
        "pool_delete" -> "Quitó una red privada"
        "remote_client_add" -> "Agregó un dispositivo de acceso remoto"
        "remote_client_delete" -> "Quitó un dispositivo de acceso remoto"
        "portal_install" -> "Instaló un portal del hotspot"
        "portal_custom_upload" -> "Subió una plantilla de portal"
        "portal_restore" -> "Volvió al portal original"
        "payment_report" -> "Avisó un pago"
        "payment_approve" -> "Pago aprobado"
        "payment_reject" -> "Pago rechazado"
        "topup_report" -> "Avisó una recarga"
        "topup_approve" -> "Recarga aprobada"
        "balance_renew" -> "Se renovó con su saldo"
        "balance_plan" -> "Pagó el plan con saldo"
        "balance_adjust" -> "Ajuste de saldo"
        "admin_update" -> "Cambios en la cuenta"
        "payment_reminder" -> "Recordatorio de pago"
        else -> action
    }

    private fun pickDate(a: Account) {
        // Starts from the date part (first 10 characters) of the current expiry. If there is no
        // expiry, or it does not parse as an ISO date, it starts 30 days from today.
        val initial = a.planExpiresAt?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
            ?: LocalDate.now().plusDays(30)
        // The picker's month is zero-based, hence m + 1 here and monthValue - 1 below. The chosen
        // day is sent as 23:59 in the device's time zone, written as an ISO offset date-time
        // string.
        DatePickerDialog(this, { _, y, m, day ->
            val fecha = ZonedDateTime
                .of(LocalDate.of(y, m + 1, day), LocalTime.of(23, 59), ZoneId.systemDefault())
                .toOffsetDateTime().toString()
            // Shows the day first. Day 5 with picker month 2 reads "05/03" followed by the
            // four-digit year.
            val texto = String.format("%02d/%02d/%04d", day, m + 1, y)
            confirm("Vence el $texto", "La cuenta de ${a.businessName} vencerá ese día a las 11:59 p. m. " +
                "No se cobra nada.", "Poner fecha") {
                // Setting a date also sets the status to active, like an extension does.
                update(AdminAccountUpdate(status = "active", planExpiresAt = fecha), "Fecha de vencimiento cambiada")
            }
        }, initial.year, initial.monthValue - 1, initial.dayOfMonth).show()
    }

    private fun limitsDialog(a: Account) {
        // These fields are assigned inside the build lambda, so the confirm lambda below can read
        // them only after the form has been built.
        lateinit var fMax: EditText
        lateinit var fPools: EditText
        lateinit var fRemote: Switch
        lateinit var fRadius: Switch
        lateinit var fPppoe: EditText
        lateinit var fShop: Switch
        formDialog("Límites de ${a.businessName}", build = {
            muted("Normalmente se fijan solos al aprobar un pago. Cámbielos solo si lo acordó con el cliente.", 12.5f)
            space(6)
            fMax = labeledField("Máximo de MikroTik", a.maxRouters.toString(), InputType.TYPE_CLASS_NUMBER)
            fPools = labeledField("Redes privadas", a.maxPools.toString(), InputType.TYPE_CLASS_NUMBER)
            fRemote = switchRow("Acceso remoto por VPN", null, a.remoteAccess) {}
            fRadius = switchRow("RADIUS central", "Pago único: se activa solo al aprobar su pago",
                a.radiusEnabled) {}
            fPppoe = labeledField("Bloques de abonados PPPoE", a.pppoeBlocks.toString(),
                InputType.TYPE_CLASS_NUMBER)
            fShop = switchRow("Venta en línea por el portal", "Wompi: Nequi, PSE, tarjeta", a.shopEnabled) {}
        }) {
            // Both values must parse as integers: up to 10000 routers and up to 100 private
            // networks, neither below 0. On a bad value it shows a toast and returns false, and it
            // returns true only after the update has started.
            val maxR = fMax.text.toString().toIntOrNull()
            val pools = fPools.text.toString().toIntOrNull()
            if (maxR == null || maxR !in 0..10000 || pools == null || pools !in 0..100) {
                toast("Revise los números"); false
            } else {
                val pppoe = fPppoe.text.toString().toIntOrNull()
                // The PPPoE blocks are checked separately so the toast can name their own range.
                // maxRouters, maxPools and remoteAccess are always sent, while RADIUS, PPPoE
                // blocks and the shop are sent only when they differ from the account's current
                // values, and null otherwise.
                if (pppoe == null || pppoe !in 0..100) { toast("Bloques PPPoE: de 0 a 100"); false }
                else { update(AdminAccountUpdate(
                    maxRouters = maxR, maxPools = pools,
                    remoteAccess = fRemote.isChecked,
                    radiusEnabled = if (fRadius.isChecked != a.radiusEnabled) fRadius.isChecked else null,
                    pppoeBlocks = if (pppoe != a.pppoeBlocks) pppoe else null,
                    shopEnabled = if (fShop.isChecked != a.shopEnabled) fShop.isChecked else null,
                ), "Límites guardados"); true }
            }
        }
    }

    private fun passwordDialog(a: Account) {
        lateinit var fPass: EditText
        formDialog("Contraseña de ${a.businessName}", build = {
            muted("Cierra sus sesiones: tendrá que entrar con la nueva contraseña.", 12.5f)
            space(6)
            fPass = labeledField("Nueva contraseña (mínimo 8)", "", InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_PASSWORD)
        }) {
            val nueva = fPass.text.toString()
            // Only the length is checked here: a password of at least 8 characters is sent as it
            // is.
            if (nueva.length < 8) { toast("La contraseña debe tener al menos 8 caracteres"); false }
            else { update(AdminAccountUpdate(newPassword = nueva), "Contraseña cambiada"); true }
        }
    }

    private fun balanceDialog(a: Account) {
        lateinit var fAmount: EditText
        lateinit var fNote: EditText
        lateinit var fSub: Switch
        formDialog("Saldo de ${a.businessName}", ok = "Aplicar", build = {
            infoRow("Saldo actual", Fmt.usd(a.balanceUsd))
            space(6)
            fAmount = labeledField("Monto (USD)", "",
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, hint = "Ej: 5")
            fSub = switchRow("Restar", "Para devoluciones o correcciones", false) {}
            fNote = labeledField("Motivo (lo ve el cliente)", "", hint = "Ej: pago en efectivo")
            muted("Al sumar, si su plan vence en menos de un día o ya venció, se renueva solo con el saldo.", 12.5f)
        }) {
            // A comma is accepted as the decimal mark, so "2,50" parses as 2.50. Anything
            // unparseable becomes null and fails the next check.
            val monto = fAmount.text.toString().trim().replace(',', '.').toBigDecimalOrNull()
            val motivo = fNote.text.toString().trim()
            when {
                // The amount must be above 0 and at most 9999, with no more than two decimals once
                // trailing zeros are stripped. "2.500" passes as 2.5, and "2.505" is rejected.
                monto == null || monto.signum() <= 0 || monto > BigDecimal(9999) ||
                    monto.stripTrailingZeros().scale() > 2 -> {
                    toast("Escriba un monto válido, ej. 5 o 2.50"); false
                }
                // The reason must have at least 3 characters after trimming.
                motivo.length < 3 -> { toast("Escriba el motivo"); false }
                else -> {
                    // The switch decides the sign. toPlainString keeps the value free of exponent
                    // notation, so subtracting 5 sends "-5".
                    val delta = (if (fSub.isChecked) monto.negate() else monto).toPlainString()
                    // The reply is the updated account, so the toast shows its new balance before
                    // the detail is reloaded.
                    call({ it.adjustBalance(a.id, BalanceAdjust(delta, motivo)) }) { nueva ->
                        toast("Saldo de ${nueva.businessName}: ${Fmt.usd(nueva.balanceUsd)}"); load()
                    }
                    true
                }
            }
        }
    }

    /**
     * The intent extra key that callers must set to the account id read in onCreate.
     */
    companion object { const val EXTRA_ID = "account_id" }
}
