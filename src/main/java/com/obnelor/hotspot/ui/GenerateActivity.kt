/*
 * Builds the screen that creates a batch of vouchers, either on one MikroTik (the "router_id"
 * extra) or in the central RADIUS User Manager (EXTRA_RADIUS). onCreate draws an empty form, then
 * requests the router or central overview and the plan list, and each success callback redraws.
 * render() rebuilds the whole view from the activity's fields: a result view once a batch exists,
 * otherwise quota notices, plan choice, quantity, code format, a ticket preview and a dock with
 * the total and the Generate button. Because render() replaces the views, the typed prefix must be
 * copied back with saveForm() before every redraw. submit() checks the form, sends the request,
 * stores the batch and then refreshes the quota.
 */
package com.obnelor.hotspot.ui

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import com.obnelor.hotspot.data.Batch
import com.obnelor.hotspot.data.GenerateRequest
import com.obnelor.hotspot.data.Plan
import com.obnelor.hotspot.data.RadiusOverview
import com.obnelor.hotspot.data.RadiusVouchersRequest
import com.obnelor.hotspot.data.RouterDevice
import com.obnelor.hotspot.util.Fmt

class GenerateActivity : PrintingActivity() {

    /**
     * Read from the "router_id" extra (0 when missing) and used for the router, plans and generate
     * calls; RADIUS mode never uses it.
     */
    var routerId = 0
    // RADIUS central: las fichas se crean en el User Manager del MikroTik
    // central y valen en todos sus equipos (no en un MikroTik concreto).
    private var radius = false

    /**
     * A null plans means still loading; a non-null result switches render() to the batch summary
     * instead of the form.
     */
    private var plans: List<Plan>? = null
    private var error: String? = null
    private var result: Batch? = null
    private var router: RouterDevice? = null
    private var central: RadiusOverview? = null

    // Estado del formulario
    private var plan: String? = null
    /**
     * Quantity and length are kept as text and parsed with fallbacks wherever they are used.
     */
    private var qty = "20"
    private var length = "6"
    private var charset = "numeros"
    private var prefix = ""
    private var same = true

    // Campos del formulario; saveForm() copia el prefijo antes de redibujar.
    private var fPrefix: EditText? = null
    private var fLen: EditText? = null
    private var fQty: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        routerId = intent.getIntExtra("router_id", 0)
        radius = intent.getBooleanExtra(EXTRA_RADIUS, false)
        setupBar(
            "Generar fichas",
            if (radius) "RADIUS central · valen en todos sus MikroTik" else null,
        )
        render()
        // In router mode the bar subtitle becomes the router name; the form is redrawn only while
        // no batch is shown, saving the prefix first so typed text survives.
        if (radius) loadCentral() else call({ it.router(routerId) }, {}) { router = it
            setupBar("Generar fichas", it.name)
            if (result == null) { saveForm(); render() }
        }
        loadPlans()
    }

    private fun loadPlans() = call(
        {
            // RADIUS plans are converted with asPlan() so the same Plan-based form serves both
            // modes.
            if (!radius) it.plans(routerId) else it.radiusPlans().map { p -> p.asPlan() }
        },
        onError = { error = it; render() },
    ) {
        // Los perfiles propios de la app van arriba
        plans = it.sortedByDescending { p -> p.isObnelor }
        // Defaults to the first app plan; if none exists plan stays null and render() falls back
        // to the first item in the list.
        if (plan == null) plan = it.firstOrNull { p -> p.isObnelor }?.name
        error = null
        render()
    }

    /**
     * Errors are ignored here, so the central quota notice simply does not appear.
     */
    private fun loadCentral() = call({ it.radius() }, onError = {}) { central = it
        if (result == null) { saveForm(); render() } }

    private fun render() {
        val body = newScrollBody()

        result?.let { b ->
            if (b.warning.isNotBlank()) {
                body.noticeBox(b.warning, C.warn)
            }
            body.card {
                title("Lote ${b.code} creado")
                label(
                    "${b.quantity} fichas del plan ${b.profile} ya están " +
                        if (radius) "en el User Manager del MikroTik central: sirven en todos los conectados."
                        else "en el MikroTik.",
                )
                if (b.price.isNotBlank() && b.price != "0") {
                    // Example: price "1.5" with 20 vouchers gives 30.00; an unparseable price
                    // counts as 0.0.
                    val total = (b.price.toDoubleOrNull() ?: 0.0) * b.quantity
                    label(
                        "Valor del lote: " + Fmt.money(session.account?.currency ?: "$", "%.2f".format(total)),
                        size = 15f, bold = true,
                    )
                }
                space(4)
                // Vista breve de los primeros códigos del lote
                label(
                    b.vouchers.take(15).joinToString("  ") { v -> v.u } +
                        if (b.vouchers.size > 15) " ..." else "",
                    size = 13f, color = C.muted,
                ).setTextIsSelectable(true)
            }
            // In RADIUS mode router is never loaded, so the print job gets null for it.
            printPanel(body) { includeQr -> jobFor(b, router, includeQr) }
            // Only the batch is cleared; plan, quantity and format stay as they were for the next
            // batch.
            body.outlineButton("Generar otro lote") { result = null; render() }
            setDock(null)
            return
        }

        // Retrying reloads only the plan list.
        error?.let { body.errorBox(it) { loadPlans() } }

        // Cupo mensual de fichas entre todos los MikroTik del RADIUS central
        central?.takeIf { it.vouchersLimit > 0 }?.let { o ->
            val left = maxOf(0, o.vouchersLimit - o.vouchersMonth)
            // Colour is bad at zero left and warn below a tenth of the limit: limit 1000 with 950
            // used leaves 50, under 100, so warn. With a limit under 10 the integer tenth is 0 and
            // warn never shows.
            body.noticeBox(
                "Su plan ${session.account?.plan ?: ""} permite ${o.vouchersLimit} fichas " +
                    "este mes entre todos sus MikroTik. Lleva ${o.vouchersMonth}: " +
                    if (left > 0) "le quedan $left." else "no le quedan. Cambie de plan en Ajustes > Mi plan.",
                if (left == 0) C.bad
                else if (left < o.vouchersLimit / 10) C.warn else C.primary,
            )
        }
        // Cupo mensual de fichas por MikroTik
        router?.takeIf { it.vouchersLimit > 0 }?.let { r ->
            val left = maxOf(0, r.vouchersLimit - r.vouchersMonth)
            // Same clamping and colour rules as the central quota, applied to this MikroTik's own
            // monthly count.
            body.noticeBox(
                "Su plan ${session.account?.plan ?: ""} permite ${r.vouchersLimit} " +
                    "fichas por MikroTik al mes. En este equipo lleva ${r.vouchersMonth} este mes: " +
                    if (left > 0) "le quedan $left." else "no le quedan. Cambie de plan en Ajustes > Mi plan.",
                if (left == 0) C.bad
                else if (left < r.vouchersLimit / 10) C.warn else C.primary,
            )
        }

        // While plans are loading, the waiting text shows only when no error box is already on
        // screen; the form is not drawn yet.
        val list = plans ?: run {
            if (error == null) body.muted("Leyendo planes del equipo...").margins(bottom = 4)
            return
        }

        // Aviso cuando el equipo no tiene ningún perfil propio de la app
        if (list.none { it.isObnelor }) {
            body.noticeBox(
                if (radius)
                    "Primero cree un plan en RADIUS central > Planes " +
                        "(precio, tiempo y velocidad)."
                else
                    "Primero cree un plan en la pestaña Planes del equipo " +
                        "(precio, tiempo y velocidad).",
            )
        }
        // With no plans at all there is no form and no dock.
        if (list.isEmpty()) { setDock(null); return }

        val currency = session.account?.currency ?: "$"
        // Falls back to the first plan when the stored name is no longer in the list.
        val chosen = list.find { it.name == plan } ?: list.first()

        // Plan: de un vistazo, con lo que cuesta la ficha al lado
        body.sectionHeader("Plan")
        body.group {
            // A price is shown beside a plan only for app plans with a non-empty, non-"0" price.
            list.forEach { p ->
                radioRow(
                    p.name,
                    planDetail(p),
                    p.takeIf { it.isObnelor && it.price.isNotBlank() && it.price != "0" }
                        ?.let { Fmt.amount(currency, it.price) },
                    p.name == chosen.name,
                ) { saveForm(); plan = p.name; render() }
            }
        }
        // Only shown in router mode; RADIUS plans never get this warning.
        if (!chosen.isObnelor && !radius) {
            body.noticeBox("Este perfil no es de FichaNet: las fichas no se borrarán solas.")
        }

        // Cantidad: editable con el stepper, tocando el número o con los atajos
        body.sectionHeader("Cantidad")
        body.card {
            // Minus falls back to 1 and plus to 0 for unparseable text; setQty then clamps, so
            // minus at 1 stays at 1.
            row { stepper(value = qty,
                onMinus = { setQty((qty.toIntOrNull() ?: 1) - 1) },
                onPlus = { setQty((qty.toIntOrNull() ?: 0) + 1) }).apply {
                    // Tocar el número abre un diálogo para escribir la cantidad
                    isClickable = true
                    setOnClickListener { editQty() }
                } }
            space(12)
            (chips(listOf("10", "20", "50", "100", "200").map { it to it },
                selected = qty) { setQty(it.toInt()) }.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = 0
        }

        // Código: lo que el cliente va a teclear
        body.sectionHeader("Código")
        body.card {
            // The chosen charset key is sent as is in the request; sampleCode() maps "letras",
            // "mayusculas" and "mixto" and treats anything else as digits.
            segmented(CHARSETS, selected = charset) {
                saveForm(); charset = it; render()
            }
            row {
                label("Largo", size = 15f).weight(1f)
                stepper(value = length,
                    onMinus = { setLen((length.toIntOrNull() ?: 6) - 1) },
                    onPlus = { setLen((length.toIntOrNull() ?: 6) + 1) })
            }.margins(14, 6)
            // Reassigned on every render; the prefix field is read back only through saveForm().
            fPrefix = labeledField("Prefijo (opcional)", prefix,
                hint = "Letras o números, máximo 6")
            // When on, the preview shows no password and the request sends a null password length.
            switchRow("Usuario igual a contraseña", "El cliente escribe un solo código",
                checked = same) { same = it; saveForm(); render() }
        }

        // Así se verá la ficha impresa
        body.sectionHeader("Así se imprime")
        // Business name falls back to the brand name, then to "FichaNet".
        val tiquete = TicketPreview(
            this,
            business = session.account?.businessName?.takeIf { it.isNotBlank() }
                ?: session.account?.brandName ?: "FichaNet",
            user = sampleCode(),
            pass = if (same) null else sampleCode(pass = true),
            plan = chosen.name,
            price = chosen.price.takeIf { it.isNotBlank() && it != "0" }
                ?.let { Fmt.amount(currency, it) },
            validity = Fmt.planTimes(chosen.validity, chosen.uptime).joinToString(" · "),
            dns = dns(),
        )
        // The preview is taller (262 dp instead of 176) when a Hotspot DNS name is printed.
        body.add(tiquete, LinearLayout.LayoutParams(
            dp(250), dp(if (dns().isBlank()) 176 else 262),
        ).apply { gravity = Gravity.CENTER_HORIZONTAL })
        body.space(10)
        body.muted(
            if (radius)
                "Las fichas se crean en el User Manager del MikroTik central y " +
                    "sirven en todos los MikroTik conectados. Puede reimprimirlas luego desde Lotes."
            else
                "Las fichas se crean directamente en el MikroTik. Puede reimprimirlas luego desde Lotes.",
        ).margins(bottom = 4)

        // Generar: anclado abajo con el total
        val n = qty.toIntOrNull() ?: 0
        // An unparseable or zero price hides the total line in the dock.
        val price = chosen.price.toDoubleOrNull() ?: 0.0
        setDock {
            column {
                label("$n ficha${if (n == 1) "" else "s"}", size = 15f, bold = true)
                if (price > 0) label(Fmt.amount(currency, price * n) + " en total",
                    size = 12.5f, color = C.muted)
            }.weight(1f)
            primaryButton("Generar", icon = "bolt") { submit(chosen) }
        }
    }

    /** Resumen del plan: tiempos, datos, velocidad y dispositivos compartidos */
    private fun planDetail(p: Plan): String {
        // In router mode, non-app profiles get a fixed note instead of details.
        if (!p.isObnelor && !radius) return "Perfil sin borrado automático"
        // Joins the times with data, rate limit and shared users (only when over 1); absent parts
        // are dropped before joining with " · ".
        return (listOf(*Fmt.planTimes(p.validity, p.uptime).toTypedArray(), p.dataMb?.takeIf { it > 0 }?.let { Fmt.dataMb(it) },
            p.rateLimit.takeIf { it.isNotBlank() },
            if (p.sharedUsers > 1) "${p.sharedUsers} disp." else null).filterNotNull().joinToString(" · "))
    }

    /** servidor DNS del Hotspot, para la vista previa del ticket */
    private fun dns(): String = (if (radius) central?.hotspotDns else router?.hotspotDns) ?: ""

    /**
     * Clamps to 1..500, so 0 becomes 1 and 600 becomes 500.
     */
    private fun setQty(n: Int) { saveForm(); qty = n.coerceIn(1, 500).toString(); render() }
    private fun setLen(n: Int) {
        saveForm()
        // RADIUS codes need at least 4 characters, router codes 3; both cap at 16.
        val min = if (radius) 4 else 3
        length = n.coerceIn(min, 16).toString(); render()
    }

    /**
     * Invalid text sets an error on the field and onOk returns false; a valid number goes through
     * setQty and returns true.
     */
    private fun editQty() {
        lateinit var f: EditText
        formDialog("Cantidad de fichas", "Listo",
            build = { f = labeledField("Entre 1 y 500", qty, type = InputType.TYPE_CLASS_NUMBER) },
            onOk = {
                val n = f.text.toString().toIntOrNull()
                if (n == null || n !in 1..500) { f.error = "Entre 1 y 500"; false } else { setQty(n); true }
            })
    }

    /** ejemplo de código para la vista previa, con el formato elegido */
    private fun sampleCode(pass: Boolean = false): String {
        // The preview clamps length to 3..16 in both modes, so a RADIUS length of 3 never arises
        // here because setLen already enforces 4.
        val len = (length.toIntOrNull() ?: 6).coerceIn(3, 16)
        val seed = if (pass) 7 else 3
        val alphabet = when (charset) {
            "letras" -> "abcdefghjkmnpqrstuvwxyz"
            "mayusculas" -> "ABCDEFGHJKLMNPQRSTUVWXYZ"
            "mixto" -> "abcdefghjkmnpqrstuvwxyz23456789"
            else -> "0123456789"
        }
        // prefijo saneado (alfanumérico, máx 6)
        val pre = prefix.filter { it.isLetterOrDigit() }.take(6)
        // The rest is the length minus the prefix, at least 1, so a 6-character prefix with length
        // 4 still adds one character. Example with digits, length 4, no prefix, seed 3: indices
        // 15, 23, 33, 45 mod 10 give "5335"; seed 7 gives a different password.
        val random = (0 until (len - pre.length).coerceAtLeast(1))
            .map { i -> alphabet[(i * 7 + seed * 5 + i * i) % alphabet.length] }
            .joinToString("")
        return pre + random
    }

    /**
     * Only the prefix needs copying; every other form value is set directly by its own handler.
     */
    private fun saveForm() {
        fPrefix?.let { prefix = it.text.toString() }
    }

    private fun submit(plan: Plan) {
        // Ignores taps while a request is running.
        if (isBusy) return
        saveForm()
        val n = qty.toIntOrNull() ?: 0
        val len = length.toIntOrNull() ?: 0
        val min = if (radius) 4 else 3
        // Same cleaning as the preview: letters and digits only, at most 6.
        val pre = prefix.filter { it.isLetterOrDigit() }.take(6)
        // Quantity is checked before length, so only the first problem is reported.
        if (n !in 1..500) { toast("La cantidad debe estar entre 1 y 500"); return }
        if (len !in min..16) { toast("El largo debe estar entre $min y 16"); return }

        toast("Creando $n fichas en el MikroTik${if (radius) " central" else ""}...")
        // The password length equals the code length, or null when user and password are the same.
        call(
            {
                // RADIUS central: las fichas se crean en el User Manager central
                if (radius) it.radiusGenerate(RadiusVouchersRequest(
                    plan.name, n, len, charset, pre, same,
                    if (same) null else len))
                else it.generate(routerId, GenerateRequest(
                    plan.name, n, len, charset, pre, same,
                    if (same) null else len))
            },
            onError = { error = it; render() },
        ) {
            // Setting result makes render() show the batch summary and remove the dock.
            result = it
            error = null
            render()
            // El cupo mensual cambia con cada lote: refrescarlo
            if (radius) call({ c -> c.radius() }, {}) { central = it }
            else call({ c -> c.router(routerId) }, {}) { router = it }
        }
    }
}
