/*
 * Form for creating or editing a PPPoE subscriber. onCreate fetches the router and plan lists and,
 * when editing, then the stored subscriber; each arrival updates the state fields and calls
 * render. render rebuilds the whole screen from that state and carries typed text over between
 * rebuilds. The dock button validates the input, builds a SubscriberRequest and either creates the
 * subscriber, then shows the returned credentials, or updates it and closes.
 */
package com.obnelor.hotspot.ui

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import com.obnelor.hotspot.data.PppoeOverview
import com.obnelor.hotspot.data.Subscriber
import com.obnelor.hotspot.data.SubscriberRequest
import com.obnelor.hotspot.util.Fmt
import java.time.LocalDate

class SubscriberFormActivity : BaseActivity() {
    /**
     * 0 means a new subscriber, any other value is the id being edited.
     */
    private var subscriberId = 0
    private var ov: PppoeOverview? = null
    /**
     * 0 means nothing chosen, and saving is refused while routerId or planId is still 0.
     */
    private var routerId = 0
    private var planId = 0
    private var paidUntil: LocalDate = LocalDate.now().plusMonths(1)
    /**
     * Keyed by field name and refilled on every render, so value reads whatever widgets are
     * currently on screen.
     */
    private val fields = LinkedHashMap<String, EditText>()
    private var error: String? = null
    private var orig: Subscriber? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        subscriberId = intent.getIntExtra(SubscriberActivity.EXTRA_ID, 0)
        setupBar(if (subscriberId == 0) "Nuevo abonado" else "Editar abonado")
        render()
        // The first router and plan are preselected, or 0 if a list is empty.
        call({ it.pppoe() }, { error = it; render() }) { r ->
            ov = r; routerId = r.routers.firstOrNull()?.id ?: 0; planId = r.plans.firstOrNull()?.id ?: 0
            // The subscriber is only fetched after the lists arrive, so its router and plan
            // replace the preselected ones.
            if (subscriberId == 0) render() else call({ it.subscriber(subscriberId) }, { error = it; render() }) { s ->
                orig = s; routerId = s.routerId; planId = s.planId
                // An unparsable stored date keeps the one-month default instead of failing.
                paidUntil = runCatching { LocalDate.parse(s.paidUntil) }.getOrElse { paidUntil }; render()
            }
        }
    }

    /**
     * A missing field or null text yields an empty string.
     */
    private fun value(k: String): String = fields[k]?.text?.toString()?.trim().orEmpty()

    private fun render() {
        // Typed text is captured before the fields are cleared, and fld prefers it over the
        // default, so a rebuild such as after picking a date keeps the user's edits.
        val draft = fields.mapValues { it.value.text.toString() }
        fields.clear()
        newScrollBody().run {
            val o = ov
            error?.let { errorBox(it) }
            // With no dock, saving cannot run until the lists have loaded.
            if (o == null) { if (error == null) muted("Cargando...") ; setDock(null); return }
            // Waiting for orig keeps an edit from showing empty defaults as if it were a new
            // subscriber.
            if (subscriberId != 0 && orig == null) { muted("Cargando..."); return }
            val s = orig
            sectionHeader("Cliente")
            fun fld(k: String, label: String, default: String, inputType: Int = InputType.TYPE_CLASS_TEXT, hint: String? = null) {
                fields[k] = labeledField(label, draft[k] ?: default, inputType, help = hint)
            }
            fld("name", "Nombre y apellido", s?.name.orEmpty())
            fld("doc", "Cédula (opcional)", s?.doc.orEmpty())
            fld("phone", "WhatsApp", s?.phone.orEmpty(), InputType.TYPE_CLASS_PHONE, "Con código de país, ej. +58 414 1234567. Para recordatorios y recibos.")
            fld("address", "Dirección (opcional)", s?.address.orEmpty())

            sectionHeader("Servicio")
            label("MikroTik (servidor PPPoE)", 13f, C.muted).margins(top = 6, bottom = 2)
            // indexOfFirst gives -1 when routerId is not in the list, and coerceAtLeast(0) then
            // selects the first entry.
            spinner(o.routers.map { it.name }, o.routers.indexOfFirst { it.id == routerId }.coerceAtLeast(0)) { routerId = o.routers[it].id }
            label("Plan", 13f, C.muted).margins(top = 6, bottom = 2)
            spinner(o.plans.map { "${it.name} · ${Fmt.amount(o.currency, it.price)}" }, o.plans.indexOfFirst { it.id == planId }.coerceAtLeast(0)) {
                planId = o.plans[it].id
                // Choosing a plan overwrites any typed price with the plan's price.
                fields["price"]?.setText(o.plans[it].price)
            }
            // Defaults to the stored price when editing, otherwise the selected plan's price, or
            // empty when there are no plans.
            fld("price", "Precio al mes", s?.price ?: o.plans.getOrNull(o.plans.indexOfFirst { it.id == planId }.coerceAtLeast(0))?.price.orEmpty(), InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, "Puede ser distinto al del plan (descuento).")
            label("Pagado hasta (vence)", 13f, C.muted).margins(top = 6, bottom = 2)
            outlineButton(paidUntil.let { "%02d/%02d/%04d".format(it.dayOfMonth, it.monthValue, it.year) } + "  ·  cambiar") {
                // DatePickerDialog months are 0-based, so the month is shifted by one in each
                // direction.
                DatePickerDialog(this@SubscriberFormActivity, { _, y, m, d -> paidUntil = LocalDate.of(y, m + 1, d); render() }, paidUntil.year, paidUntil.monthValue - 1, paidUntil.dayOfMonth).show()
            }.margins(top = 12)

            sectionHeader("Usuario PPPoE")
            fld("username", "Usuario", s?.username.orEmpty(), hint = "Sin espacios ni tildes. Ej: maria.perez")
            // Never prefilled, so when editing, an empty value is sent.
            fld("password", if (s == null) "Clave (vacía = se crea sola)" else "Clave nueva (vacía = no cambia)", "")
            fld("ip", "IP fija (opcional)", s?.fixedIp.orEmpty(), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI, "Vacía = la toma del pool de su servidor PPPoE.")
            fld("notes", "Notas (opcional)", s?.notes.orEmpty())

            // sugerir usuario desde el nombre (solo nuevo)
            if (s == null && value("username").isEmpty()) {
                // Only fills the username while it is not focused. For "María Pérez", lowercase
                // plus NFD splits off the accents, the regex drops them, and the spaces become
                // dots, giving "maria.perez", cut to 30 characters.
                fields["name"]?.onText { n -> fields["username"]?.takeIf { !it.hasFocus() }?.setText(
                    n.trim().lowercase().let { java.text.Normalizer.normalize(it, java.text.Normalizer.Form.NFD).replace(Regex("[^a-z0-9 ]"), "").trim().replace(Regex("\\s+"), ".").take(30) }) }
            }

            setDock { primaryButton(if (s == null) "Crear abonado" else "Guardar", icon = "check") {
                val name = value("name"); val user = value("username")
                if (name.length < 2) return@primaryButton toast("Escriba el nombre")
                // Allows 2 to 64 letters, digits, dots, underscores, @ or hyphens.
                if (!Regex("^[A-Za-z0-9._@-]{2,64}$").matches(user)) return@primaryButton toast("Usuario sin espacios ni tildes (letras, números, punto)")
                if (routerId == 0 || planId == 0) return@primaryButton toast("Elija el MikroTik y el plan")
                // A decimal comma becomes a dot, and a blank price is sent as null.
                val req = SubscriberRequest(
                    name = name, doc = value("doc"), phone = value("phone"), address = value("address"), notes = value("notes"),
                    routerId = routerId, planId = planId, username = user, password = value("password"),
                    fixedIp = value("ip"), price = value("price").replace(',', '.').ifBlank { null },
                    paidUntil = paidUntil.toString())
                if (subscriberId == 0) toast("Creando su usuario en el MikroTik...")
                // The dialog cannot be dismissed, so either button shows the returned credentials
                // and then leads to the new subscriber's screen.
                if (subscriberId == 0) call({ it.createSubscriber(req) }) { r ->
                    AlertDialog.Builder(this@SubscriberFormActivity).setTitle("Abonado creado")
                        .setMessage("Configure el router del cliente con estos datos:\n\nUsuario: ${r.username}\nClave: ${r.password}")
                        .setPositiveButton("Copiar") { _, _ -> copy("PPPoE", "Usuario: ${r.username}\nClave: ${r.password}"); openAndFinish(r.id) }
                        .setNegativeButton("Listo") { _, _ -> openAndFinish(r.id) }.setCancelable(false).show()
                } else call({ it.updateSubscriber(subscriberId, req) }) { toast("Guardado"); finish() }
            }.weight(1f) }
        }
    }

    /**
     * Opens the detail screen for the given id and closes the form.
     */
    private fun openAndFinish(sid: Int) { startActivity(Intent(this, SubscriberActivity::class.java).putExtra(SubscriberActivity.EXTRA_ID, sid)); finish() }
}
