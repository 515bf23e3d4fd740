/*
 * Shows and edits the admin's billing settings: plan prices, add-on prices shared by all plans,
 * legal texts, exchange rates, PayPal and the payment methods clients see. load starts three
 * independent requests. Each success stores its result in a field and calls render, which rebuilds
 * the whole scrolling body from cfg, legal and paypal. Every edit, whether from the main card or
 * from the plan, rate and method dialogs, copies the BillingConfig it was given with one field or
 * list entry changed and sends it through save. The reply from save replaces cfg and renders
 * again, while PayPal is saved by its own request and replaces paypal.
 */
package com.obnelor.hotspot.ui

import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import com.obnelor.hotspot.data.BillingConfig
import com.obnelor.hotspot.data.ExchangeRate
import com.obnelor.hotspot.data.LegalConfig
import com.obnelor.hotspot.data.PayDetail
import com.obnelor.hotspot.data.PayMethod
import com.obnelor.hotspot.data.PaypalConfig
import com.obnelor.hotspot.data.PaypalConfigRequest
import com.obnelor.hotspot.util.Fmt
import kotlinx.coroutines.Job

/**
 * Cobros de la red (admin): precios de los planes en USD, tasas de cambio,
 * PayPal y medios de pago que ven sus clientes.
 */
class BillingConfigActivity : BaseActivity() {

    /**
     * Null until the first billing load succeeds, and while null render draws only the loading
     * text or the error box. Each successful save replaces it with the server's reply.
     */
    private var cfg: BillingConfig? = null
    /**
     * Message from a failed billing load; the next successful load clears it.
     */
    private var error: String? = null
    /**
     * Null until its own load succeeds, and while null the PayPal section is not drawn at all.
     */
    private var paypal: PaypalConfig? = null
    /**
     * Same for the legal card; its save callback writes the saved value back here.
     */
    private var legal: LegalConfig? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupBar("Cobros", "Precios y datos de pago que ven sus clientes")
        load()
    }

    private fun load() {
        // Only the billing request reports failures on screen. Its handler stores the message and
        // re-renders, and the error box's retry runs all three loads again.
        call({ it.adminBilling() }, { error = it; render() }) { cfg = it; error = null; render() }
        // Los textos legales cargan aparte (si fallan no tapamos lo demás).
        call({ it.adminLegal() }, { }) { legal = it; render() }
        // Y PayPal también aparte (si falla no tapa el resto).
        call({ it.adminPaypal() }, { }) { paypal = it; render() }
    }

    /**
     * Sends the whole config. On success the returned config replaces cfg, the given message is
     * toasted and the screen is rebuilt.
     */
    private fun save(c: BillingConfig, done: String = "Guardado"): Job =
        call({ it.saveBilling(c) }) { cfg = it; toast(done); render() }

    private fun render() {
        // The error box goes first, so it stays on top whether or not a config is already loaded.
        val b = newScrollBody().also {
            error?.let { e -> it.errorBox(e) { load() } }
        }
        // Without a config nothing else is drawn, not even PayPal or legal data that already
        // arrived. "Cargando..." appears only when there is no error to show instead.
        val c = cfg ?: run { if (error == null) b.muted("Cargando..."); return }

        b.sectionHeader("Planes")
        b.muted("Lo que ve cada cliente en Mi plan. Fichas: cuántas puede generar desde la app por cada MikroTik en el mes (0 = sin límite). Toque un plan para cambiarlo.", 12.5f)
            .margins(bottom = 8, start = 4)
        c.plans.forEachIndexed { i, p ->
            b.card(onClick = { planDialog(c, i) }) {
                row {
                    label(p.label, 16f, bold = true).weight(1f)
                    // Any value not above 0 reads as unlimited: 50 shows "50 fichas", 0 shows "Sin
                    // límite".
                    pill(if (p.vouchersPerRouter > 0) "${p.vouchersPerRouter} fichas" else "Sin límite",
                        C.primary)
                }
                space(4)
                infoRow("Primer MikroTik", Fmt.usd(p.priceFirstRouter))
                infoRow("Cada MikroTik extra", Fmt.usd(p.priceExtraRouter))
                // When remote access is included, its price is not shown.
                infoRow("Acceso remoto", if (p.remoteIncluded) "Incluido" else Fmt.usd(p.priceRemoteAccess))
            }
        }

        // Cobros que se suman a cualquier plan.
        b.card {
            title("Para todos los planes")
            val fPool = labeledField("Cada red privada (pool), USD al mes",
                c.pricePool, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
            val fRadius = labeledField("RADIUS central, USD (pago único por cuenta)",
                c.priceRadius, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
            val fPppoe = labeledField("Abonados PPPoE: USD al mes por bloque",
                c.pricePppoeBlock, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
            val fPppoeSize = labeledField("Abonados por bloque",
                c.pppoeBlockSize.toString(), InputType.TYPE_CLASS_NUMBER)
            val fShop = labeledField("Venta en línea por el portal, USD al mes",
                c.priceShop, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
            val fWa = labeledField("Su WhatsApp (con código de país)", c.whatsapp, InputType.TYPE_CLASS_PHONE,
                help = "Ej: +57 300 000 0000. Aquí le llegan los avisos de pago y los pedidos de ayuda.")
            val fNotes = labeledField("Instrucciones para el cliente", c.notes)
            primaryButton("Guardar") {
                // Prices, notes and WhatsApp go back as trimmed text without a format check. The
                // block size is parsed and kept within 10 to 10,000: "5" becomes 10, "20000"
                // becomes 10,000, and non-numeric text keeps the current size.
                save(c.copy(
                    pricePool = fPool.text.toString().trim(),
                    priceRadius = fRadius.text.toString().trim(),
                    pricePppoeBlock = fPppoe.text.toString().trim(),
                    pppoeBlockSize = (fPppoeSize.text.toString().toIntOrNull() ?: c.pppoeBlockSize)
                        .coerceIn(10, 10_000),
                    priceShop = fShop.text.toString().trim(),
                    notes = fNotes.text.toString().trim(),
                    whatsapp = fWa.text.toString().trim()))
            }
        }.margins(top = 12)

        // Textos legales.
        legal?.let { legalCard(b, it) { saved -> legal = saved } }

        // ── TASAS DE CAMBIO ─────────────────────────────────────────────
        b.sectionHeader("Tasas de cambio", action = "Agregar") { rateDialog(c, null) }
        b.muted("Cuántas unidades de esa moneda vale 1 USD (ej. pesos). En 0 no se muestra. " +
            "En Venezuela cobre en USDT: con la inflación una tasa en bolívares queda vieja en horas.", 12.5f)
            .margins(bottom = 8, start = 4)
        b.group {
            c.rates.forEachIndexed { i, r ->
                val name = r.label.ifBlank { r.code }
                // A rate that is blank, not a number, or 0 shows "Sin tasa". For example, "0" and
                // "abc" both do, while "4000" is passed as raw text to Fmt.local.
                val v = r.rate.toDoubleOrNull() ?: 0.0
                // Tapping a row opens the rate editor for that index in c.rates.
                listRow(null, name, if (v > 0) Fmt.local(r.code, r.rate) else "Sin tasa",
                    sub = r.code) { rateDialog(c, i) }
            }
        }

        // ── PAYPAL ──
        paypal?.let { paypalCard(b, it) }

        // ── MEDIOS DE PAGO ──────────────────────────────────────────────
        b.sectionHeader("Medios de pago", action = "Agregar") { methodDialog(c, null) }
        c.methods.forEachIndexed { i, m ->
            b.card(onClick = { methodDialog(c, i) }) {
                row {
                    label(m.name, 16f, bold = true).weight(1f)
                    // Only non-blank parts are joined: "Venezuela" and "USDT" give "Venezuela ·
                    // USDT", one part gives just that part, and none gives an empty text.
                    val cc = listOf(m.country, m.currency).filter { it.isNotBlank() }.joinToString(" · ")
                    muted(cc, 12.5f)
                }
                // Details saved without a name show with an empty label.
                m.details.forEach { d -> infoRow(d.label, d.value) }
            }
        }
        if (c.methods.isEmpty()) b.empty("Agregue cómo le pagan (Pago Móvil, Nequi, Binance...).")
    }

    // PayPal: activar o no, credenciales y modo.
    private fun paypalCard(b: LinearLayout, pp: PaypalConfig) {
        b.sectionHeader("PayPal")
        b.card {
            row {
                label("Cobro automático", 15f, bold = true).weight(1f)
                // Order matters: an inactive config shows "Apagado" even in sandbox. Only an
                // active one shows "Modo prueba" or "Activo".
                when {
                    !pp.active -> pill("Apagado", C.muted)
                    pp.sandbox -> pill("Modo prueba", C.warn)
                    else -> pill("Activo", C.ok)
                }
            }
            muted("Sus clientes pagan en PayPal y el plan, la recarga o el RADIUS se " +
                "activan solos, sin aprobar a mano. Las claves salen de " +
                "developer.paypal.com > Apps & Credentials (app REST).", 12.5f)
                .margins(top = 4, bottom = 10)

            val fieldClientId = labeledField("Client ID", pp.clientId)
            // La clave secreta no se muestra: el campo empieza vacío.
            val fieldSecret = labeledField("Clave secreta (Secret)", "",
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
                hint = if (pp.secretSet) "Guardada: escriba solo para cambiarla" else "")
            val fieldFee = labeledField("Comisión que paga el cliente (%)", pp.feePercent,
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
                help = "0 = usted asume la comisión de PayPal. Si pone un %, se suma al total " +
                    "y el cliente lo ve antes de pagar.")
            // sandbox and showPayButton are locals captured by the switches and the save button.
            // Toggles last only until the next render rebuilds the card from paypal.
            var sandbox = pp.sandbox
            // Visible si está habilitado o si aún no hay clave guardada.
            var showPayButton = pp.enabled || !pp.secretSet
            switchRow("Modo prueba (Sandbox)",
                "Con claves y cuentas de prueba de PayPal. Apáguelo para cobrar de verdad.", sandbox) {
                sandbox = it
            }
            switchRow("Mostrar Pagar con PayPal",
                "Sus clientes lo ven en Mi plan y al activar el RADIUS", showPayButton) {
                showPayButton = it
            }
            primaryButton("Guardar PayPal") {
                // A comma decimal is accepted, so "2,5" becomes "2.5", and an empty field sends
                // "0".
                val fee = fieldFee.text.toString().trim().replace(',', '.').ifBlank { "0" }
                // The secret is sent as trimmed text even when the field was left empty.
                val req = PaypalConfigRequest(
                    enabled = showPayButton,
                    clientId = fieldClientId.text.toString().trim(),
                    secret = fieldSecret.text.toString().trim(),
                    sandbox = sandbox,
                    feePercent = fee)
                // The toast is picked from the returned config, not from the request, so it
                // reports the state the server sent back.
                call({ it.savePaypal(req) }) { result ->
                    paypal = result
                    toast(
                        when {
                            !result.active -> "PayPal guardado (apagado)"
                            result.sandbox -> "PayPal conectado en modo prueba"
                            else -> "PayPal conectado: ya cobra de verdad"
                        }
                    )
                    render()
                }
            }.margins(top = 8)
        }
    }

    // ---------- plan ----------

    private fun planDialog(c: BillingConfig, idx: Int) {
        // c is the config as it was when the dialog opened, and the save below rebuilds the plan
        // list from that same snapshot.
        val p = c.plans[idx]
        // These fields are assigned in the build block and read in the confirm block, so build
        // must run first.
        lateinit var fName: EditText
        lateinit var fFirst: EditText
        lateinit var fExtra: EditText
        lateinit var fRemote: EditText
        lateinit var fVouchers: EditText
        formDialog("Plan ${p.label}", build = {
            fName = labeledField("Nombre", p.label)
            fFirst = labeledField("Primer MikroTik (USD al mes)", p.priceFirstRouter,
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
            fExtra = labeledField("Cada MikroTik extra (USD al mes)", p.priceExtraRouter,
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
            fRemote = labeledField("Acceso remoto por VPN (USD al mes)", p.priceRemoteAccess,
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
            fVouchers = labeledField("Fichas por MikroTik al mes", p.vouchersPerRouter.toString(),
                InputType.TYPE_CLASS_NUMBER,
                help = "0 = sin límite. Solo cuentan las fichas generadas desde la app.")
        }) {
            // Commas become dots before checking, so "2,50" is checked as "2.50".
            val first = fFirst.text.toString().trim().replace(',', '.')
            val extra = fExtra.text.toString().trim().replace(',', '.')
            val remote = fRemote.text.toString().trim().replace(',', '.')
            // validación laxa de precios en USD
            fun isUsd(v: String) = v.matches(Regex("""^\d{1,6}(\.\d{1,2})?$"""))
            // Each price needs 1 to 6 digits, optionally followed by a dot and 1 or 2 decimals.
            // "5" and "2.50" pass; "2.505", ".5" and "1234567" fail, and the dialog then toasts
            // and returns false instead of saving.
            if (!isUsd(first) || !isUsd(extra) || !isUsd(remote)) {
                toast("Escriba los precios en dólares, ej. 5 o 2.50"); return@formDialog false
            }
            // Must be a whole number of 0 or more, so "-1" and "diez" are rejected with a toast.
            val vouchers = fVouchers.text.toString().trim().toIntOrNull()
                ?.takeIf { it >= 0 }
                ?: run { toast("Escriba cuántas fichas (0 = sin límite)"); return@formDialog false }
            // A blank name keeps the current label, and any name is cut to 30 characters.
            val updated = p.copy(
                name = fName.text.toString().trim().ifBlank { p.label }.take(30),
                priceFirstRouter = first, priceExtraRouter = extra,
                priceRemoteAccess = remote, vouchersPerRouter = vouchers)
            // Only the entry at idx is replaced; the other plans keep their order and values.
            save(c.copy(plans = c.plans.mapIndexed { i, plan -> if (i == idx) updated else plan }),
                "Plan ${updated.label} guardado")
            // true is returned once save has been started, before its reply arrives.
            true
        }
    }

    // ---------- tasa de cambio ----------

    private fun rateDialog(c: BillingConfig, idx: Int?) {
        // A null idx means a new rate, starting with blank code and label and a rate of "0".
        val r = idx?.let { c.rates[it] } ?: ExchangeRate("", "", "0")
        lateinit var fCode: EditText
        lateinit var fLabel: EditText
        lateinit var fRate: EditText
        // An existing rate is titled by its label or, when that is blank, by its code.
        formDialog(if (idx == null) "Nueva tasa" else r.label.ifBlank { r.code },
            build = {
                fCode = labeledField("Código de moneda", r.code, hint = "COP, MXN...")
                fLabel = labeledField("Nombre", r.label, hint = "Bolívares")
                fRate = labeledField("Unidades por 1 USD", r.rate,
                    InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                if (idx != null) {
                    linkButton("Quitar esta tasa", C.bad) {
                        // Removal saves at once, without the dialog's checks or a confirmation.
                        save(c.copy(rates = c.rates.filterIndexed { i, _ -> i != idx }), "Tasa quitada")
                    }
                }
            }) {
            // The code is trimmed and upper-cased before the check, so " cop " passes as "COP".
            // The pattern accepts 3 to 5 letters A–Z.
            val code = fCode.text.toString().trim().uppercase()
            // validación laxa del código de moneda
            if (!code.matches(Regex("^[A-Z]{3,5}$"))) {
                toast("Código de 3 letras, ej. COP"); return@formDialog false
            }
            // A blank rate is stored as "0", which the list then shows as "Sin tasa". "4000,5" is
            // stored as "4000.5".
            val updated = ExchangeRate(
                code = code,
                label = fLabel.text.toString().trim(),
                rate = fRate.text.toString().trim()
                    .replace(',', '.').ifBlank { "0" })
            val rates = c.rates.toMutableList()
            // A new rate is appended, while an edited one replaces the entry at its own index.
            if (idx == null) rates.add(updated) else rates[idx] = updated
            save(c.copy(rates = rates))
            true
        }
    }

    // ---------- medio de pago ----------

    private fun methodDialog(c: BillingConfig, idx: Int?) {
        // For a new method, PayMethod() supplies the starting values shown in the form.
        val m = idx?.let { c.methods[it] } ?: PayMethod()
        lateinit var fName: EditText
        lateinit var fCountry: EditText
        lateinit var fCur: EditText
        lateinit var fDetails: EditText
        lateinit var fNote: EditText
        formDialog(if (idx == null) "Nuevo medio de pago" else m.name, build = {
            fName = labeledField("Nombre", m.name, hint = "Binance (USDT), Pago Móvil, Nequi...")
            fCountry = labeledField("País", m.country, hint = "Venezuela")
            fCur = labeledField("Moneda en que recibe", m.currency, hint = "USD, USDT, COP...",
                help = "USD o USDT: se muestra el total en dólares. Otra moneda: se convierte con su tasa.")
            // "Dato: valor", uno por línea.
            fDetails = labeledField("Datos (uno por línea: Nombre: valor)",
                m.details.joinToString("\n") { "${it.label}: ${it.value}" },
                hint = "Teléfono: 0424-0000000",
                help = "Ej:\nBanco: Banco de Venezuela (0102)\nTeléfono: 0424-0000000\nCédula: 12345678")
            fDetails.apply {
                // Several visible lines and no single-line mode let each detail go on its own
                // line.
                minLines = 4
                setSingleLine(false)
            }
            fNote = labeledField("Nota para el cliente (opcional)", m.note,
                hint = "Al cambio USDT (Binance) del día")
            if (idx != null) {
                linkButton("Quitar este medio de pago", C.bad) {
                    // Unlike removing a rate, removing a method asks first. Once confirmed, it
                    // saves the list without that index.
                    confirm("Quitar ${m.name}",
                        "Sus clientes dejarán de verlo.", ok = "Quitar", danger = true) {
                        save(c.copy(methods = c.methods.filterIndexed { i, _ -> i != idx }),
                            "Medio de pago quitado")
                    }
                }
            }
        }) {
            val name = fName.text.toString().trim()
            // A blank currency becomes "USD". Any other value must be 3 to 5 letters after
            // upper-casing, so "usdt" passes as "USDT".
            val cur = fCur.text.toString().trim().uppercase()
                .ifBlank { "USD" }
            if (name.isEmpty()) { toast("Escriba el nombre"); return@formDialog false }
            if (!cur.matches(Regex("^[A-Z]{3,5}$"))) {
                toast("Moneda de 3 letras, ej. USD"); return@formDialog false
            }
            // Sin ":" el dato queda sin nombre.
            val details = fDetails.text.toString().lines()
                .map { ln -> ln.trim() }.filter { ln -> ln.isNotEmpty() }
                .map { ln ->
                    val k = ln.indexOf(':')
                    // Lines are split at the first colon only. "Teléfono: 0424-0000000" gives
                    // label "Teléfono", and "Nota: a: b" gives label "Nota" with value "a: b". A
                    // line starting with ":" has k == 0 and is kept whole as an unlabeled value.
                    // Blank lines were dropped above.
                    if (k > 0) PayDetail(ln.substring(0, k).trim(), ln.substring(k + 1).trim())
                    else PayDetail("", ln)
                }
            // Country and note may stay empty; name and currency were checked above.
            val updated = PayMethod(
                name = name,
                country = fCountry.text.toString().trim(),
                currency = cur,
                details = details,
                note = fNote.text.toString().trim())
            val methods = c.methods.toMutableList()
            // As with rates, a new method is appended and an edited one replaces its own index.
            if (idx == null) methods.add(updated) else methods[idx] = updated
            save(c.copy(methods = methods))
            true
        }
    }

}
