/*
 * Tests the superadmin configuration screen, which loads admin/billing, admin/legal and
 * admin/paypal and writes each one back with a PUT to the same path. puts() parses the PUT bodies
 * in the order they were sent, so each test reads what a save carried. That covers decimal commas
 * turned into points, codes upper-cased, untouched entries kept, and rejected input never sent.
 * The PUT replies are fixed: billing returns cfg again and legal returns only an owner.
 */
package com.obnelor.hotspot

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.obnelor.hotspot.ui.BillingConfigActivity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BillingConfigTest : AppTest() {
    /**
     * The second plan has only price_first_router, which lets a test check that editing the first
     * plan leaves it as it was.
     */
    private val cfg = """{"whatsapp":"+57 300","price_pool":"2","pppoe_block_size":100,"notes":"Envíe captura",
        "rates":[{"code":"COP","label":"Pesos","rate":"4000"}],
        "methods":[{"name":"Nequi","country":"Colombia","currency":"COP","details":[{"label":"Número","value":"300 000"}]}],
        "plans":[{"key":"emprendedor","name":"Emprendedor","price_first_router":"10","price_extra_router":"5",
                  "price_remote_access":"3","vouchers_per_router":500},
                 {"key":"pro","name":"Pro","price_first_router":"20"}]}"""

    /**
     * n is 0-based over exact text matches in the whole window. The loop climbs to the nearest
     * clickable ancestor and ends in an exception if there is none.
     */
    private fun Activity.tapAt(text: String, n: Int) {
        var v = window.decorView.all().filter { it is TextView && it.text.toString().trim() == text }[n]
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }
    /**
     * Returns every PUT body sent to path, in send order, each parsed as a JSON object.
     */
    private fun puts(path: String) = sent("PUT", path).map { Json.parseToJsonElement(it.body.readUtf8()).jsonObject }
    private fun JsonObject.list(k: String) = this[k]!!.jsonArray.map { it.jsonObject }

    private fun screen(): BillingConfigActivity {
        login("""{"id":1,"email":"admin@x","business_name":"Admin","role":"superadmin"}""")
        on("GET", "admin/billing", cfg)
        on("PUT", "admin/billing", cfg)
        on("GET", "admin/legal", """{"owner":"Ana","country":"Colombia","email":"a@b.co","refund_days":"5"}""")
        on("PUT", "admin/legal", """{"owner":"Red SAS"}""")
        on("GET", "admin/paypal", """{"client_id":"AX","secret_set":true,"sandbox":true,"fee_percent":"0"}""")
        on("PUT", "admin/paypal", """{"enabled":true,"active":true,"sandbox":true,"client_id":"AX"}""")
        return open<BillingConfigActivity>()
    }

    /**
     * The price check refuses the first press with a toast, so single() also proves that press
     * sent no PUT. "12,5" goes out as "12.5" and the 0 vouchers as "0".
     */
    @Test fun editsAPlanTierWithItsPriceCheck() {
        val a = screen()
        a.tap("Emprendedor"); idle()
        a.type("Primer MikroTik (USD al mes)", "12,5")
        a.type("Cada MikroTik extra (USD al mes)", "abc"); a.press()
        assertEquals("Escriba los precios en dólares, ej. 5 o 2.50", toast())
        a.type("Cada MikroTik extra (USD al mes)", "6"); a.type("Fichas por MikroTik al mes", "0"); a.press()
        val plans = puts("admin/billing").single().list("plans")
        assertEquals(listOf("12.5", "6", "0", "Emprendedor"),
            listOf("price_first_router", "price_extra_router", "vouchers_per_router", "name").map { plans[0].s(it) })
        assertEquals("20", plans[1].s("price_first_router"))
        assertEquals("Plan Emprendedor guardado", toast())
    }

    /**
     * Typing 5 in the block size field is expected to reach the server as 10, and the methods
     * loaded from cfg are sent unchanged.
     */
    @Test fun savesGlobalPricesSupportWhatsAppAndNotes() {
        val a = screen()
        a.type("Cada red privada (pool), USD al mes", "3")
        a.type("Abonados por bloque", "5")
        a.type("Su WhatsApp (con código de país)", "+57 311 2223344")
        a.type("Instrucciones para el cliente", "Mande la captura")
        a.tap("Guardar"); idle()
        val b = puts("admin/billing").single()
        assertEquals(listOf("3", "10", "+57 311 2223344", "Mande la captura"),
            listOf("price_pool", "pppoe_block_size", "whatsapp", "notes").map { b.s(it) })
        assertEquals("Nequi", b.list("methods")[0].s("name"))
        assertEquals("Guardado", toast())
    }

    /**
     * Each dialog press, and the tap on "Quitar esta tasa", saves at once, giving six PUTs in
     * order. Each PUT reply is cfg again, so the later bodies hold only the edited COP rate or
     * Nequi method and not what an earlier save added.
     */
    @Test fun addsEditsAndRemovesRatesAndPaymentMethods() {
        val a = screen()
        a.tapAt("Agregar", 0); idle()
        // "ves" and "40,5" go out as VES and 40.5, after the existing COP rate.
        a.type("Código de moneda", "ves"); a.type("Nombre", "Bolívares"); a.type("Unidades por 1 USD", "40,5"); a.press()
        a.tap("Pesos"); idle()
        a.type("Unidades por 1 USD", "4100"); a.press()
        a.tap("Pesos"); idle()
        a.tap("Quitar esta tasa"); idle()
        a.tapAt("Agregar", 1); idle()
        a.type("Nombre", "Binance"); a.type("Moneda en que recibe", "usdt")
        // Each line splits at its first colon, so "Hora: 10:30" gives the label Hora and the value
        // 10:30.
        a.type("Datos (uno por línea: Nombre: valor)", "Pay ID: 123\nHora: 10:30"); a.press()
        a.tap("Nequi"); idle()
        a.type("Nombre", "Nequi Ahorro"); a.press()
        a.tap("Nequi"); idle()
        // Removing a payment method waits for a confirming press, unlike removing a rate.
        a.tap("Quitar este medio de pago"); a.press()
        val p = puts("admin/billing")
        assertEquals(listOf("COP" to "4000", "VES" to "40.5"), p[0].list("rates").map { it.s("code") to it.s("rate") })
        assertEquals("4100", p[1].list("rates").single().s("rate"))
        assertTrue(p[2].list("rates").isEmpty())
        val added = p[3].list("methods")[1]
        assertEquals(listOf("Binance", "USDT"), listOf(added.s("name"), added.s("currency")))
        assertEquals(listOf("Pay ID" to "123", "Hora" to "10:30"),
            added.list("details").map { it.s("label") to it.s("value") })
        assertEquals("Nequi Ahorro", p[4].list("methods").single().s("name"))
        assertTrue(p[5].list("methods").isEmpty())
        assertEquals("Medio de pago quitado", toast())
    }

    /**
     * The legal PUT reply holds only owner, yet after the next billing save the field must still
     * show "Red SAS".
     */
    @Test fun savedLegalDataStaysAfterTheNextSave() {
        val a = screen()
        a.type("Responsable (nombre o empresa)", "Red SAS")
        a.tap("Guardar datos legales"); idle()
        a.tap("Guardar"); idle()
        assertEquals("Red SAS", a.root().field("Responsable (nombre o empresa)").text.toString())
    }

    /**
     * The legal PUT carries the loaded country and refund_days beside the edited owner. The
     * preview link is built on session.server, which is the MockWebServer root. PayPal starts as
     * "Apagado", and the secret, the "2,5" fee sent as 2.5 and the flipped switch all go out in
     * one PUT.
     */
    @Test fun savesLegalDataWithItsPreviewAndPayPal() {
        val a = screen()
        a.type("Responsable (nombre o empresa)", "Red SAS")
        a.tap("Guardar datos legales"); idle()
        val lg = puts("admin/legal").single()
        assertEquals(listOf("Red SAS", "Colombia", "5"), listOf("owner", "country", "refund_days").map { lg.s(it) })
        assertEquals("Datos legales guardados", toast())
        a.tap("Ver cómo quedan")
        val view = a.next()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(server.url("/legal/terminos").toString(), view.dataString)

        assertTrue(a.shows("Apagado"))
        a.type("Clave secreta (Secret)", "s3cr3t")
        a.type("Comisión que paga el cliente (%)", "2,5")
        a.flip("Mostrar Pagar con PayPal")
        a.tap("Guardar PayPal"); idle()
        val pp = puts("admin/paypal").single()
        assertEquals(listOf("true", "AX", "s3cr3t", "true", "2.5"),
            listOf("enabled", "client_id", "secret", "sandbox", "fee_percent").map { pp.s(it) })
        assertEquals("PayPal conectado en modo prueba", toast())
        assertTrue(a.shows("Modo prueba"))
    }
}
