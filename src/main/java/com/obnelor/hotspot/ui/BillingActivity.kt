/*
 * Shows the subscription billing screen: the customer renews or changes the plan, or tops up
 * balance, sees where to pay, and reports a payment. onCreate calls load, which renders a loading
 * state, fetches a BillingInfo and hands it to show. show seeds the editable fields and calls
 * render. render rebuilds the whole screen from the activity fields, and every tap changes a field
 * and calls render again. The mode picks planSection or topupSection, and the Quote it returns
 * sets the amounts on the PayPal card, the method cards and the bottom bar, which submit,
 * submitTopup or payWithBalance then act on.
 */
package com.obnelor.hotspot.ui

import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import com.obnelor.hotspot.data.BillingConfig
import com.obnelor.hotspot.data.BillingInfo
import com.obnelor.hotspot.data.PayMethod
import com.obnelor.hotspot.data.PaypalRequest
import com.obnelor.hotspot.data.PlanChoice
import com.obnelor.hotspot.data.Quote
import com.obnelor.hotspot.util.Fmt
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.max

// Pago de la suscripción: el cliente paga a las cuentas que da de alta el admin
// y avisa por WhatsApp. También permite recargar saldo, pagar con el saldo y
// pagar con PayPal cuando está habilitado.
class BillingActivity : BaseActivity() {
    /**
     * Boolean intent extra: when true, onCreate opens the screen in top-up mode instead of plan
     * mode.
     */
    companion object { const val EXTRA_TOPUP = "topup" }

    /**
     * Stays null until the first load succeeds; render shows only the loading or error state while
     * it is null, and the submit methods return without doing anything.
     */
    private var info: BillingInfo? = null
    /**
     * Text of the last load failure; it is cleared only by show, so the error box stays on screen
     * during a retry until a load succeeds.
     */
    private var error: String? = null
    /**
     * Plan configuration being quoted and sent; show reseeds it from the current plan, so a
     * refresh or a balance payment discards unsaved edits.
     */
    private var choice = PlanChoice()
    /**
     * Name of the selected PayMethod; show sets it only while it is empty, so the user's pick
     * survives reloads, and it stays empty when the config has no methods.
     */
    private var method: String = ""
    /**
     * Trimmed reference text sent with either report; render recreates the field with this value,
     * so typing survives rebuilds.
     */
    private var reference: String = ""
    /**
     * Only "plan" and "topup" are assigned; any value other than "topup" is treated as plan mode
     * everywhere below.
     */
    private var mode: String = "plan" // plan | topup
    /**
     * Top-up amount as a USD string; it feeds Pricing.topup, reportTopup and the PayPal request,
     * and show fills it only while it is empty.
     */
    private var topup: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupBar("Mi plan", session.account?.businessName)
        // The menu refresh reruns the same load path as the first load.
        menuActions = listOf(MenuAction("Actualizar") { load() })
        // Set before load so the first full render already shows the top-up section.
        if (intent.getBooleanExtra(EXTRA_TOPUP, false)) mode = "topup"
        load()
    }

    // Volvió de PayPal: muestra el resultado y, si ya no está en checkout,
    // refresca.
    override fun onResume() {
        super.onResume()
        // Runs on every resume; the callback gets a PayPal result p, shows it, and only a status
        // other than "checkout" triggers a reload of billing data and a silent account refresh.
        PayPal.resume(this) { p ->
            PayPal.show(this, p)
            if (p.status != "checkout") {
                load()
                // el pago puede haber cambiado el plan de la cuenta
                call({ fetchAccount(it) }, {}) { session.account = it }
            }
        }
    }

    private fun load() {
        // Renders before the request so the screen shows the loading text, or the previous data,
        // while the load runs.
        render()
        // The second lambda takes the error text and the third the loaded BillingInfo, which is
        // passed to show.
        call({ loadBillingInfo(it) },
            { error = it; render() },
            { show(it) })
    }

    /**
     * Also used after a balance payment with the returned BillingInfo. For PPPoE it rounds
     * subscribers in use up to whole blocks: 25 in use with a block size of 10 gives (25 + 9) / 10
     * = 3 blocks. With current.routers 1 and nothing in use, routers is max(1, max(0, 1)) = 1.
     */
    private fun show(i: BillingInfo) {
        info = i
        error = null
        // Arranca del plan que ya tiene, a 1 mes, sin cubrir menos equipos de
        // los que ya usa.
        choice = i.current.copy(
            routers = max(i.current.routers, max(i.routersInUse, 1)),
            pools = max(i.current.pools, i.poolsInUse),
            pppoe = max(i.current.pppoe, (i.pppoeInUse + i.config.pppoeBlockSize - 1) /
                max(1, i.config.pppoeBlockSize)),
            months = 1
        )
        // Defaults to the first configured method, or stays empty if the admin configured none.
        if (method.isEmpty()) method = i.config.methods.firstOrNull()?.name ?: ""
        // topupOptions always returns at least one entry, so first() cannot throw here.
        if (topup.isEmpty()) topup = topupOptions(i).first().first
        render()
    }

    // Recargas sugeridas: 1, 3, 6 y 12 meses de su plan; si el plan no tiene
    // precio, montos fijos.
    private fun topupOptions(i: BillingInfo): List<Pair<String, Int?>> {
        // Returns pairs of an amount string and the months it covers, or null months for fixed
        // amounts. A price that does not parse counts as zero and leads to the fixed list.
        val base = i.currentQuote.monthlyUsd.toBigDecimalOrNull() ?: BigDecimal.ZERO
        val opts = if (base > BigDecimal.ZERO) {
            // Multiples of the monthly price; with a price of 120, if Pricing.times returns the
            // product, the options are 120, 360, 720 and 1440.
            listOf(1, 3, 6, 12).map { m -> Pricing.times(i.currentQuote.monthlyUsd, m) to m }
        } else {
            listOf("5.00", "10.00", "20.00", "50.00").map { it to null }
        }
        // Solo montos de 1 a 1000 USD.
        val filtered = opts.filter {
            val d = it.first.toBigDecimalOrNull() ?: BigDecimal.ZERO
            // The range is inclusive at both ends and an unparsable amount counts as zero, so 1440
            // from the example above is dropped.
            d in BigDecimal.ONE..BigDecimal(1000)
        }
        // If every option was filtered out, a single fixed amount with no months is offered.
        return filtered.ifEmpty { listOf("10.00" to null) }
    }

    /**
     * Builds a fresh scroll body on every call, so each section below reads the current fields;
     * nothing is updated in place.
     */
    private fun render() {
        val body = newScrollBody()
        // The error box offers a retry through load and appears above any data already loaded.
        error?.let { body.errorBox(it) { load() } }
        // With no data yet, the loading text shows only when there is no error, the bottom bar is
        // removed and the method returns early.
        val current = info ?: run {
            if (error == null) body.muted("Cargando su plan...")
            setDock(null)
            return
        }
        val cfg = current.config

        // Avisos de pago o de recarga que esperan revisión.
        current.pending?.let { p ->
            val nota = buildString {
                append("Pago en revisión: ${Fmt.usd(p.amountUsd)}")
                if (p.method.isNotBlank()) append(" por ${p.method}")
                if (p.reference.isNotBlank()) append(" (ref. ${p.reference})")
                append(", enviado el ${Fmt.dateTime(p.createdAt)}. " +
                    "Cuando se apruebe, su plan se extiende solo.")
            }
            body.noticeBox(nota, C.primary)
        }
        current.pendingTopup?.let { p ->
            val nota = buildString {
                append("Recarga en revisión: ${Fmt.usd(p.amountUsd)}")
                if (p.method.isNotBlank()) append(" por ${p.method}")
                if (p.reference.isNotBlank()) append(" (ref. ${p.reference})")
                append(", enviada el ${Fmt.dateTime(p.createdAt)}. " +
                    "Cuando se apruebe, se suma a su saldo.")
            }
            body.noticeBox(nota, C.primary)
        }
        // Sin nada pendiente: si el último aviso fue rechazado, se muestra con
        // su motivo.
        if (current.pending == null && current.pendingTopup == null) {
            current.history.firstOrNull()?.takeIf { it.status == "rejected" }?.let { r ->
                val nota = "Su último ${if (r.isTopup) "aviso de recarga" else "pago"} " +
                    "(${Fmt.usd(r.amountUsd)}) fue rechazado" +
                    (if (r.adminNote.isNotBlank()) ": ${r.adminNote}" else "") +
                    ". Escríbanos por WhatsApp."
                body.noticeBox(nota, C.bad)
            }
        }

        // ---- Estado actual: lo que tiene hoy y hasta cuándo ----
        val tier = cfg.plan(current.current.plan)
        body.card {
            row {
                label("Plan ${tier.label}", 13f, C.muted).weight(1f)
                pill(if (current.subscriptionActive) "Activo" else "Vencido",
                    if (current.subscriptionActive) C.ok else C.bad)
            }
            row(spacing = 6) {
                bigNumber(Fmt.usd(current.currentQuote.monthlyUsd), 28f)
                muted("al mes", 14f)
            }.margins(top = 2, bottom = 8)
            // Límite de fichas por MikroTik al mes y lo que lleva cada uno este mes.
            infoRow("Fichas", if (current.vouchersLimit > 0)
                "${current.vouchersLimit} por MikroTik al mes" else "Sin límite")
            // A router's row turns red once its count for the month reaches the limit, for example
            // 50 of 50.
            current.vouchersMonth.forEach { v ->
                infoRow("  ${v.name}", if (current.vouchersLimit > 0)
                        "${v.used} de ${current.vouchersLimit} este mes" else "${v.used} este mes",
                    if (current.vouchersLimit > 0 && v.used >= current.vouchersLimit)
                        C.bad else C.text2)
            }
            infoRow("MikroTik", "${current.routersInUse} en uso de ${current.current.routers}")
            infoRow("Acceso remoto", if (current.current.remoteAccess) "Sí" else "No")
            infoRow("Redes privadas", "${current.current.pools}")
            infoRow("RADIUS central", if (current.radiusEnabled) "Activo" else "No")
            if (current.current.shop) infoRow("Venta en línea", "Sí")
            // Shown only when the plan has PPPoE blocks or subscribers are in use; capacity is
            // blocks times block size, so 3 blocks of 10 read "25 de 30".
            if (current.current.pppoe > 0 || current.pppoeInUse > 0) {
                infoRow("Abonados PPPoE",
                    "${current.pppoeInUse} de ${current.current.pppoe * cfg.pppoeBlockSize}")
            }
            infoRow("Vence", current.planExpiresAt?.let { Fmt.date(it) } ?: "Sin vencimiento",
                valueColor = if (current.subscriptionActive) C.text else C.bad)
        }

        // ---- Saldo a favor ----
        val balance = current.balanceUsd.toBigDecimalOrNull() ?: BigDecimal.ZERO
        val planPrice = current.currentQuote.monthlyUsd.toBigDecimalOrNull() ?: BigDecimal.ZERO
        body.card {
            row {
                label("Saldo a favor", 13f, C.muted).weight(1f)
                if (current.renewsWithBalance) {
                    pill("Se renueva solo", C.ok)
                }
            }
            bigNumber(Fmt.usd(current.balanceUsd), 28f).margins(top = 2, bottom = 4)
            // The first matching case wins: auto-renewal, then a plan with no expiry, then a
            // balance that covers the price without renewing, then a partial balance, then no
            // balance.
            val linea = when {
                current.renewsWithBalance ->
                    "Un día antes de vencer se descuentan ${Fmt.usd(current.currentQuote.monthlyUsd)} " +
                        "de su saldo y el plan se renueva solo. No tiene que avisar pagos."
                // Plan sin vencimiento: no hay nada que renovar.
                current.planExpiresAt == null ->
                    "Su plan no vence."
                planPrice > BigDecimal.ZERO && balance >= planPrice ->
                    "Su cuenta está pausada: el saldo se usará cuando se reactive. Escríbanos por WhatsApp."
                balance > BigDecimal.ZERO -> {
                    // Shortfall to the monthly price: a price of 15.00 with a balance of 10.00
                    // shows 5.00 missing.
                    val falta = (planPrice - balance).let { Pricing.money(it) }
                    "Le faltan ${Fmt.usd(falta)} para que el próximo mes se pague solo."
                }
                else -> "Recargue saldo por adelantado y su plan se paga solo cada mes, " +
                    "sin avisar cada pago."
            }
            muted(linea, 13f)
        }

        // ---- Modo: pagar el plan o recargar saldo ----
        body.segmented(listOf("plan" to "Pagar el plan", "topup" to "Recargar saldo"),
            mode) { mode = it; render() }.margins(4, 4)

        // This quote drives the PayPal card, the amounts on the method cards and the bottom bar
        // total.
        val quote = if (mode == "topup") topupSection(body, current) else planSection(body, current, balance)

        // ---- formas de pago (datos del admin) ----
        body.sectionHeader("Datos para pagar")
        // PayPal: solo si está habilitado.
        if (current.paypal.enabled) {
            PayPal.card(body, current.paypal, quote.totalUsd) {
                // The PayPal request is built at tap time, so it uses the mode, amount and plan
                // selected at that moment.
                PayPal.start(this, if (mode == "topup") PaypalRequest("topup", amountUsd = topup)
                    else PaypalRequest("plan", plan = choice))
            }
        }
        // This fallback shows only when there is neither a configured method nor PayPal.
        if (cfg.methods.isEmpty() && !current.paypal.enabled) {
            body.noticeBox("Pida los datos de pago por WhatsApp.")
        }
        cfg.methods.forEach { m -> methodCard(body, m, quote) }

        body.card {
            label("Después de pagar", 15f, bold = true)
            if (cfg.notes.isNotBlank()) muted(cfg.notes).margins(top = 2, bottom = 6)
            // The "paid by" chips appear only with two or more methods; with one, show already
            // selected it.
            if (cfg.methods.size > 1) {
                label("Pagué por", 13f, C.muted).margins(top = 6, bottom = 6)
                chips(cfg.methods.map { it.name to it.name }, method) { method = it; render() }
            }
            space(8)
            // onText stores the text without calling render, so typing does not rebuild the
            // screen.
            labeledField("Número de referencia (opcional)",
                reference, hint = "Ej: 004512").onText { reference = it.trim() }
        }

        // ---- movimientos del saldo (los últimos 10) ----
        if (current.moves.isNotEmpty()) {
            body.sectionHeader("Movimientos del saldo")
            body.group {
                // Only the first ten moves are listed, in the order the data provides them.
                current.moves.take(10).forEach { moveRow(it) }
            }
        }

        // ---- historial ----
        if (current.history.isNotEmpty()) {
            body.sectionHeader("Pagos anteriores")
            body.group {
                current.history.take(10).forEach { h ->
                    val (st, col) = paymentStatus(h.status)
                    // Top-ups and RADIUS activations get fixed labels; other entries describe the
                    // plan bought, using the block size configured now.
                    val what = when {
                        h.isTopup -> "Recarga de saldo"
                        h.isRadius -> "Activación del RADIUS central"
                        else -> "${Pricing.planText(h.routers, h.remoteAccess,
                            h.pools, cfg.plan(h.planTier).label, h.pppoeBlocks, cfg.pppoeBlockSize,
                            h.shop)} · ${Pricing.months(h.months)}"
                    }
                    listRow(icon = "wallet", title = Fmt.usd(h.amountUsd),
                        value = st, valueColor = col,
                        sub = "$what · ${Fmt.date(h.createdAt)}")
                }
            }
        }

        body.space(4)
        body.linkButton("¿Algún problema? Escríbanos por WhatsApp", C.muted) {
            WhatsApp.support(this, cfg.whatsapp)
        }

        // Barra de pago: total + confirmar.
        setDock {
            column {
                label(Fmt.usd(quote.totalUsd), 15f, bold = true)
                label(if (mode == "topup") "Recarga de saldo"
                    else "${Pricing.planText(choice.routers, choice.remoteAccess,
                        choice.pools, cfg.plan(choice.plan).label, choice.pppoe,
                        cfg.pppoeBlockSize, choice.shop)} · ${Pricing.months(choice.months)}",
                    12.5f, C.muted, maxLines = 1)
            }.weight(1f)
            primaryButton("Ya pagué", icon = "chat", onClick = {
                if (mode == "topup") submitTopup() else submit()
            })
        }
    }

    // Sección "pagar el plan": plan, extras y meses → total.
    private fun planSection(body: LinearLayout, current: BillingInfo, balance: BigDecimal): Quote {
        // Every control copies choice with one field changed and calls render, and the quote at
        // the end is computed from the updated choice. Routers cannot drop below the number in
        // use, and never below 1: with 3 in use, the minus button stops at 3 and shows a toast.
        val cfg = current.config
        val minRouters = max(1, current.routersInUse)
        val tier = cfg.plan(choice.plan)

        // Elegir otro plan: si el nuevo incluye acceso remoto, queda activado.
        if (cfg.plans.size > 1) {
            body.sectionHeader("Elija su plan")
            body.group {
                cfg.plans.forEach { p ->
                    radioRow("${p.label}${if (p.key == current.current.plan) " (el suyo)" else ""}",
                        "${p.vouchersText} · acceso remoto ${if (p.remoteIncluded) "incluido"
                            else Fmt.usd(p.priceRemoteAccess)}", "desde ${Fmt.amount("$", p.priceFirstRouter)}",
                        selected = p.key == tier.key) {
                        // Picking a plan that includes remote access turns it on. Leaving a plan
                        // that included it restores what the account has contracted, so a contract
                        // without remote access goes back to false. Otherwise the current switch
                        // value is kept.
                        choice = choice.copy(
                            plan = p.key,
                            remoteAccess = when {
                                p.remoteIncluded -> true // incluido en el plan nuevo
                                tier.remoteIncluded -> current.current.remoteAccess // venía de un plan con acceso incluido: vuelve al contratado
                                else -> choice.remoteAccess
                            })
                        render()
                    }
                }
            }
        }

        body.sectionHeader("Renovar o cambiar plan")
        body.card {
            row {
                column {
                    label("MikroTik", 15f, bold = true)
                    muted("El 1.º ${Fmt.usd(tier.priceFirstRouter)} · cada extra ${Fmt.usd(tier.priceExtraRouter)}",
                        12.5f)
                }.weight(1f)
                // Routers stay between the minimum and 1000; at 1000 the plus button does nothing.
                stepper(choice.routers.toString(),
                    onMinus = {
                        if (choice.routers > minRouters) {
                            choice = choice.copy(routers = choice.routers - 1); render()
                        } else {
                            toast("Tiene $minRouters equipo${if (minRouters == 1) "" else "s"} registrado${if (minRouters == 1) "" else "s"}")
                        }
                    },
                    onPlus = {
                        if (choice.routers < 1000) { choice = choice.copy(routers = choice.routers + 1); render() }
                    })
            }
            divider()
            switchRow("Acceso remoto por VPN",
                "${if (tier.remoteIncluded) "Incluido en su plan" else "+${Fmt.usd(tier.priceRemoteAccess)} al mes"} · " +
                    "entre a sus MikroTik desde el teléfono o la PC", choice.remoteAccess) {
                choice = choice.copy(remoteAccess = it); render()
            }
            divider()
            row {
                column {
                    label("Redes privadas", 15f, bold = true)
                    muted("+${Fmt.usd(cfg.pricePool)} al mes c/u · " +
                        "IPs privadas detrás del MikroTik", 12.5f)
                }.weight(1f)
                // Private networks cannot go below those in use; when none are in use, the minus
                // button at zero does nothing and shows no toast. The upper bound is 100.
                stepper(choice.pools.toString(),
                    onMinus = {
                        if (choice.pools > current.poolsInUse) {
                            choice = choice.copy(pools = choice.pools - 1); render()
                        } else if (current.poolsInUse > 0) {
                            toast("Tiene ${current.poolsInUse} red(es) privada(s). " +
                                "Quítelas en Acceso remoto para pagar menos.")
                        }
                    },
                    onPlus = {
                        if (choice.pools < 100) { choice = choice.copy(pools = choice.pools + 1); render() }
                    })
            }
            // Bloques PPPoE — la unidad comercial del alcance de internet fijo.
            divider()
            // The fewest blocks that cover the subscribers in use, rounded up: 25 subscribers with
            // blocks of 10 need 3.
            val pppoeMin = (current.pppoeInUse + cfg.pppoeBlockSize - 1) / cfg.pppoeBlockSize
            row {
                column {
                    label("Abonados PPPoE", 15f, bold = true)
                    muted(if (choice.pppoe > 0)
                        "Hasta ${choice.pppoe * cfg.pppoeBlockSize} abonados · +${Fmt.usd(cfg.pricePppoeBlock)} al mes cada ${cfg.pppoeBlockSize}"
                    else "Cobre a sus clientes de internet fijo · +${Fmt.usd(cfg.pricePppoeBlock)} al mes cada ${cfg.pppoeBlockSize}", 12.5f)
                }.weight(1f)
                // Blocks stay between pppoeMin and 100, and the toast appears only when
                // subscribers are in use.
                stepper(choice.pppoe.toString(),
                    onMinus = {
                        if (choice.pppoe > pppoeMin) {
                            choice = choice.copy(pppoe = choice.pppoe - 1); render()
                        } else if (current.pppoeInUse > 0) {
                            toast("Tiene ${current.pppoeInUse} abonados PPPoE: el plan debe cubrirlos.")
                        }
                    },
                    onPlus = {
                        if (choice.pppoe < 100) { choice = choice.copy(pppoe = choice.pppoe + 1); render() }
                    })
            }
            // Venta en línea por el portal.
            divider()
            switchRow("Venta en línea por el portal",
                "+${Fmt.usd(cfg.priceShop)} al mes · sus clientes compran la ficha con " +
                    "Nequi, PSE o tarjeta y se conectan solos",
                choice.shop) { choice = choice.copy(shop = it); render() }
            divider()
            label("Meses", 15f, bold = true).margins(bottom = 8)
            // The month keys are numeric strings, so toInt always parses them.
            segmented(listOf("1" to "1", "3" to "3", "6" to "6", "12" to "12"),
                choice.months.toString()) { choice = choice.copy(months = it.toInt()); render() }
        }

        // Cotización del plan.
        val quote = Pricing.quote(cfg, choice)
        // The total comes from Pricing.quote(cfg, choice) and is recomputed on every render.
        body.card {
            label("Total a pagar", 13f, C.muted)
            bigNumber(Fmt.usd(quote.totalUsd)).margins(top = 2)
            muted("${Fmt.usd(quote.monthlyUsd)} al mes × ${Pricing.months(choice.months)}")
            localRows(this, cfg, quote)
            // Pagar con saldo: el descuento queda al instante. Si el saldo no
            // cubre el total completo, no ofrece pago parcial — lo aclara en vez
            // de mostrar el botón.
            if (balance > BigDecimal.ZERO) {
                // An unparsable total counts as zero here, so any positive balance would cover it.
                if (balance >= (quote.totalUsd.toBigDecimalOrNull() ?: BigDecimal.ZERO)) {
                    primaryButton("Pagar con mi saldo", icon = "wallet",
                        onClick = { payWithBalance(quote) }).margins(top = 12)
                    // Balance left after paying: 40.00 minus a total of 30.00 leaves 10.00, passed
                    // through Pricing.money.
                    val queda = (balance - BigDecimal(quote.totalUsd)).let { Pricing.money(it) }
                    muted("Al instante, sin esperar aprobación. " +
                        "Le quedan ${Fmt.usd(queda)}.", 12.5f).margins(top = 6)
                } else {
                    muted("Su saldo (${Fmt.usd(current.balanceUsd)}) no alcanza " +
                        "para este total: pague la diferencia o recargue.", 12.5f).margins(top = 8)
                }
            }
        }
        return quote
    }

    // Sección "recargar saldo": montos sugeridos según su plan.
    private fun topupSection(body: LinearLayout, current: BillingInfo): Quote {
        // A top-up amount outside the suggested list, typed by the user, shows the "otro" chip as
        // selected. Tapping "otro" opens the dialog and leaves topup unchanged until a valid
        // amount is confirmed.
        val cfg = current.config
        val opts = topupOptions(current)
        val monthly = current.currentQuote.monthlyUsd.toBigDecimalOrNull() ?: BigDecimal.ZERO

        body.sectionHeader("¿Cuánto quiere recargar?")
        body.card {
            val labels = opts.map { (amt, months) ->
                val mlabel = months?.let { " · ${Pricing.months(it)}" } ?: ""
                amt to "${Fmt.amount("$", amt)}$mlabel"
            } + ("otro" to "Otro monto")
            val sel = if (opts.any { it.first == topup }) topup else "otro"
            chips(labels, sel) { v ->
                if (v == "otro") otherAmount()
                else { topup = v; render() }
            }
            muted("Se suma a su saldo cuando se verifica el pago. " +
                "Con saldo, su plan se paga solo cada mes.", 12.5f).margins(top = 8)
        }

        // Quote for the selected top-up amount, with the same shape as a plan quote.
        val quote = Pricing.topup(cfg, topup)
        body.card {
            label("Total a recargar", 13f, C.muted)
            bigNumber(Fmt.usd(quote.totalUsd)).margins(top = 2)
            if (monthly > BigDecimal.ZERO) {
                // divide keeps the total's scale with half-even rounding, and toInt truncates:
                // 45.00 / 15.00 gives 3 months, while 10.00 / 15.00 gives 0.67, hence 0, and the
                // plan price is shown instead.
                val ratio = BigDecimal(quote.totalUsd).divide(monthly, RoundingMode.HALF_EVEN)
                val whole = ratio.toInt()
                val hint = if (whole >= 1) "Alcanza para ${Pricing.months(whole)} de su plan actual " +
                    "(${Fmt.usd(current.currentQuote.monthlyUsd)} al mes)."
                else "Su plan cuesta ${Fmt.usd(current.currentQuote.monthlyUsd)} al mes."
                muted(hint)
            }
            localRows(this, cfg, quote)
        }
        return quote
    }

    // Líneas en moneda local (~) según las tasas configuradas.
    private fun localRows(box: LinearLayout, cfg: BillingConfig, q: Quote) {
        // One approximate line per local currency in the quote, with its configured rate; a
        // currency missing from the rates shows a rate of "0".
        q.local.forEach { (cur, amount) ->
            val rate = cfg.rates.firstOrNull { it.code == cur }
            box.row(spacing = 8) {
                label("≈ ${Fmt.local(cur, amount)}", 15f, C.text2).weight(1f)
                muted("tasa ${Fmt.local(cur, rate?.rate ?: "0")}", 12f)
            }.margins(top = 6)
        }
    }

    private fun otherAmount() {
        // f is assigned in the first lambda, which builds the field, and read in the second, so
        // the check depends on the field lambda having run first.
        lateinit var f: EditText
        formDialog("Otro monto", "Listo", {
            f = labeledField("Monto en dólares (USD)", "", InputType.TYPE_CLASS_NUMBER or
                InputType.TYPE_NUMBER_FLAG_DECIMAL, "Ej: 20", "De 1 a 1000 USD.")
        }, {
            // A comma is accepted as the decimal separator, so "20,5" parses as 20.5.
            val v = f.text.toString().trim().replace(',', '.').toBigDecimalOrNull()
            // Accepts 1 to 1000 inclusive with at most two real decimals: "20.500" passes because
            // trailing zeros are stripped, while "3.456" is rejected.
            if (v == null || v < BigDecimal.ONE || v > BigDecimal(1000) ||
                v.stripTrailingZeros().scale() > 2) {
                toast("Escriba un monto de 1 a 1000 USD"); false
            } else { topup = Pricing.money(v); render(); true }
        })
    }

    private fun methodCard(body: LinearLayout, m: PayMethod, q: Quote) {
        // Tapping anywhere on the card selects this method by name and re-renders.
        val selected = m.name == method
        body.card(onClick = { method = m.name; render() }) {
            row(spacing = 12) {
                iconView("wallet", if (selected) C.primary else C.muted, 22)
                column {
                    label(m.name, 16f, bold = true)
                    val tail = listOf(m.country, m.currency).filter { it.isNotBlank() }.joinToString(" · ")
                    if (tail.isNotBlank()) muted(tail, 12.5f)
                }.weight(1f)
                if (selected) pill("Elegido", C.primary)
            }
            space(8)
            m.details.forEach { d ->
                row(spacing = 8) {
                    label(d.label, 13.5f, C.muted).weight(0.8f)
                    label(d.value, 15f, mono = true).weight(1.5f)
                    // Each detail row copies its own value under its label.
                    iconButton("copy", C.muted, 36) { copy(d.label, d.value) }
                }
            }
            // Monto exacto a pagar en la moneda del método: USD, USDT o moneda local.
            val pagar = when (m.currency) {
                "USD" -> Fmt.usd(q.totalUsd)
                "USDT" -> Fmt.usdt(q.totalUsd)
                else -> q.local[m.currency]?.let { Fmt.local(m.currency, it) }
            }
            // Without a known amount, the amount row is hidden and left out of "copy all".
            if (pagar != null) {
                row(spacing = 8) {
                    label("Monto", 13.5f, C.muted).weight(0.8f)
                    label(pagar, 15f, C.primary, bold = true).weight(1.5f)
                    // se copia solo con dígitos, comas y puntos, sin símbolo de moneda
                    iconButton("copy", C.muted, 36) {
                        // Keeps only digits, commas and periods from the formatted amount, so
                        // symbols and spaces are not copied.
                        copy("Monto", pagar.filter { it.isDigit() || it == ',' || it == '.' })
                    }
                }
            }
            if (m.note.isNotBlank()) {
                label(m.note, 13.5f, C.warn).margins(top = 6, bottom = 2)
            }
            linkButton("Copiar todos los datos") {
                // Copies the method name, one "label: value" line per detail and the amount line
                // when known, joined by newlines.
                copy(m.name, (listOf(m.name) + m.details.map { "${it.label}: ${it.value}" } +
                    listOfNotNull(pagar?.let { "Monto: $it" })).joinToString("\n"))
            }
        }
    }

    // Paga el plan elegido con el saldo, previa confirmación.
    private fun payWithBalance(q: Quote) {
        // The confirmation text describes choice as it is now. On success the returned BillingInfo
        // goes through show, which reseeds choice from the updated plan, and the account is then
        // refreshed with errors ignored.
        val current = info ?: return
        confirm("¿Pagar con su saldo?",
            "Se descuentan ${Fmt.usd(q.totalUsd)} de su saldo " +
                "(${Fmt.usd(current.balanceUsd)}) y su plan queda así: " +
                "${Pricing.planText(choice.routers, choice.remoteAccess, choice.pools,
                    current.config.plan(choice.plan).label, choice.pppoe, current.config.pppoeBlockSize,
                    choice.shop)} · ${Pricing.months(choice.months)}.",
            "Pagar con saldo") {
            // The request sends choice, not the quote, so the charged amount comes from the
            // request's own handling.
            call({ payWithBalance(it, choice) }) {
                toast("Listo: plan pagado con su saldo")
                show(it)
                call({ fetchAccountAfterPayment(it) }, {}) { acct -> session.account = acct }
            }
        }
    }

    private fun submitTopup() {
        val current = info ?: return
        // Captured at tap time, so the report carries the amount shown in the confirmation.
        val amt = topup
        confirm("¿Ya pagó ${Fmt.usd(amt)}?",
            "Se abrirá WhatsApp con el aviso de la recarga ya escrito. Adjunte ahí la " +
                "captura del comprobante. Cuando se verifique, se suma a su saldo.",
            "Avisar por WhatsApp") {
            // On success only pendingTopup changes, on a copy of the info held at tap time; there
            // is no reload, and WhatsApp then opens with the returned link.
            call({ reportTopup(it, amt, method, reference) }) { r ->
                info = current.copy(pendingTopup = r.payment); render()
                WhatsApp.open(this, r.whatsappUrl)
            }
        }
    }

    private fun submit() {
        val current = info ?: return
        // The quote here only sets the amount shown in the confirmation; reportPayment is sent the
        // choice itself.
        val quote = Pricing.quote(current.config, choice)
        confirm("¿Ya pagó ${Fmt.usd(quote.totalUsd)}?",
            "Se abrirá WhatsApp con el aviso del pago ya escrito. Adjunte ahí la " +
                "captura del comprobante.",
            "Avisar por WhatsApp") {
            // Like the top-up path, it marks the returned payment as pending on a copy of the
            // data, re-renders and opens the returned WhatsApp link.
            call({ reportPayment(it, choice, method, reference) }) { r ->
                info = current.copy(pending = r.payment); render()
                WhatsApp.open(this, r.whatsappUrl)
            }
        }
    }
}
