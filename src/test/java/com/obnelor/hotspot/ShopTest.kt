/*
 * Drives ShopActivity and ShopCustomerActivity against stubbed shop routes. shop() logs in, stubs
 * the overview and the sales list, then opens the screen. overview() builds the overview JSON
 * around a swappable settings fragment, so a test can start with a ready shop or an unconfigured
 * one. Later requests are read back with sent after idle() and compared either as text or as
 * parsed JSON.
 */
package com.obnelor.hotspot

import android.app.AlertDialog
import android.widget.EditText
import com.obnelor.hotspot.ui.BillingActivity
import com.obnelor.hotspot.ui.ShopActivity
import com.obnelor.hotspot.ui.ShopCustomerActivity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ShopTest : AppTest() {
    /**
     * settings is spliced raw inside the settings object, so it must be comma-separated JSON
     * members without braces; the default describes a ready sandbox shop.
     */
    private fun overview(settings: String = """"ready":true,"sandbox":true""") = """{"allowed":true,
        "settings":{$settings,"public_key":"pub_test_1","events_url":"https://srv/ev/abc"},
        "today":{"count":2,"total":5000},"month":{"count":12,"total":30000},
        "routers":[{"id":3,"name":"Centro"},{"id":4,"name":"Norte"}]}"""

    /**
     * Both GET routes are stubbed before opening because the screen loads them on start: one
     * pending NEQUI sale with a phone, and one delivered sale with code AB12.
     */
    private fun shop(ov: String = overview()): ShopActivity {
        login()
        on("GET", "shop", ov)
        on("GET", "shop/sales", """[{"id":21,"customer_name":"Ana Pérez","phone":"300 123 4567","profile":"1 hora",
            "amount":2500,"status":"pending","method":"NEQUI"},
            {"id":22,"customer_name":"Luis","profile":"1 día","amount":8000,"status":"delivered","code":"AB12"}]""")
        return open<ShopActivity>()
    }

    @Test fun withoutTheShopInThePlanALockedCardLeadsToBilling() {
        // allowed false: the screen shows the price card and never requests sales.
        val a = shop("""{"allowed":false,"price_usd":"4"}""")
        assertTrue(a.texts().containsAll(listOf("$4 USD", "Agregar a mi plan")))
        assertTrue(sent("GET", "shop/sales").isEmpty())
        a.tap("Agregar a mi plan")
        assertEquals(BillingActivity::class.java.name, a.next()!!.component!!.className)
    }

    @Test fun salesShowStatsFilterOpenADetailWriteAndRetry() {
        val a = shop()
        on("POST", "shop/sales/21/retry", """{"id":21,"status":"pending"}""")
        // The totals 5000 and 30000 appear with a dot as thousands separator, pending appears as
        // Pagando and NEQUI as Nequi.
        assertTrue(a.texts().containsAll(listOf("$5.000", "$30.000", "12", "Ana Pérez", "Pagando", "AB12")))
        assertTrue(a.shows("1 hora · Nequi"))
        a.tap("Sin terminar"); idle()
        a.tap("Todas"); idle()
        // Three sales requests in order: the first load filters paid, Sin terminar asks for open
        // and Todas asks for all.
        assertEquals(listOf("paid", "open", "all"), sent("GET", "shop/sales").map { it.requestUrl!!.queryParameter("status") })

        a.tap("Ana Pérez")
        assertTrue(dialog()!!.window!!.decorView.texts().any { "Pagó con: Nequi" in it && "Cliente: Ana Pérez (300 123 4567)" in it })
        // The neutral button opens WhatsApp. The phone "300 123 4567" loses its spaces and gains
        // the 57 prefix, and the greeting uses the first name and the profile, URL-encoded.
        pressDialog(AlertDialog.BUTTON_NEUTRAL); idle()
        assertEquals("https://wa.me/573001234567?text=Hola%20Ana%2C%20sobre%20su%20compra%20de%20WiFi%20(1%20hora)",
            a.next()!!.dataString)
        a.tap("Ana Pérez")
        // The positive button retries sale 21 and then reloads the overview, giving two GET shop
        // requests in total.
        pressDialog(); idle()
        assertEquals(1, sent("POST", "shop/sales/21/retry").size)
        assertEquals("Estado: Pagando", toast())
        assertEquals(2, sent("GET", "shop").size)
    }

    @Test fun customersSearchAndOpenOneWithTotalsPurchasesAndWhatsApp() {
        val a = shop()
        on("GET", "shop/customers", """[{"id":5,"name":"Ana Pérez","phone":"3001234567","purchases":3,"total":7500}]""")
        on("GET", "shop/customers/5", """{"id":5,"name":"Ana Pérez","phone":"300 123 4567","purchases":3,"total":7500,
            "last_mac":"AA:BB:CC","sales":[{"id":21,"profile":"1 hora","amount":2500,"status":"delivered","code":"XY9"}]}""")
        a.tap("Clientes"); idle()
        assertTrue(a.shows("3001234567 · 3 compras"))
        (a.window.decorView.all().first { it is EditText && it.hint == "Buscar nombre o celular" } as EditText).setText(" ana ")
        a.tap("Buscar"); idle()
        assertEquals(listOf(null, "ana"), sent("GET", "shop/customers").map { it.requestUrl!!.queryParameter("q") })
        a.tap("Ana Pérez")
        val c = open<ShopCustomerActivity>(a.next())
        assertTrue(c.texts().containsAll(listOf("Compras", "3", "Ha pagado", "$7.500", "AA:BB:CC", "1 hora", "XY9", "Entregada")))
        c.tap("Escribirle por WhatsApp")
        // From the customer screen, the greeting stops after the first name and carries no
        // profile.
        assertEquals("https://wa.me/573001234567?text=Hola%20Ana%2C%20", c.next()!!.dataString)
    }

    @Test fun plansPickARouterSellWithAMinimumPriceAndCopyTheStoreUrl() {
        val a = shop()
        val state = """{"router_id":4,"name":"Norte","store_url":"https://srv/t/norte","portal":"obnelor",
            "plans":[{"profile":"1 hora","detail":"1 h · 2M","price":"1000.75"},
                     {"profile":"1 día","price":"5000","selling":true,"online_price":6000}]}"""
        // Router 3's state is router 4's with only router_id changed.
        on("GET", "shop/routers/3", state.replace("\"router_id\":4", "\"router_id\":3"))
        on("GET", "shop/routers/4", state)
        on("PUT", "shop/routers/4", state.replace("\"name\"", "\"enabled\":true,\"name\""))
        a.tap("Planes"); idle()
        a.tap("Norte"); idle()
        a.tap("Copiar")
        assertEquals("https://srv/t/norte", clip())
        a.flip("Vender en línea en Norte")
        a.flip("1 hora")
        // Turning on 1 hora prefills its online price from the plan price 1000.75, cut to 1000.
        assertEquals("1000", a.window.decorView.field("Precio en línea (pesos)").text.toString())
        a.type("Precio en línea (pesos)", "400")
        a.tap("Guardar")
        // 400 is below the 500 minimum, so the save is refused locally and no PUT goes out.
        assertEquals("Escriba el precio de 1 hora (mínimo 500 pesos)", toast())
        assertTrue(sent("PUT", "shop/routers/4").isEmpty())
        a.type("Precio en línea (pesos)", "2500")
        a.tap("Guardar"); idle()
        // The body lists every plan being sold: 1 hora at 2500, and 1 día, already selling, at its
        // online_price 6000. Parsed JSON is compared, so key order and spacing don't matter.
        assertEquals(Json.parseToJsonElement("""{"enabled":true,"plans":[{"profile":"1 hora","price":2500},{"profile":"1 día","price":6000}]}"""),
            Json.parseToJsonElement(sent("PUT", "shop/routers/4").single().body.readUtf8()))
        assertEquals("Listo: ya se vende en línea en Norte", toast())
        assertEquals(2, sent("GET", "shop/routers/4").size)      // saved, then read again
    }

    @Test fun settingsSaveKeysAndPayMinutesAndCopyTheEventsUrl() {
        // ready false with private_set true makes the screen open on Ajustes showing Falta
        // configurar.
        val a = shop(overview(""""ready":false,"private_set":true"""))
        on("PUT", "shop/settings", """{"ready":true,"sandbox":false}""")
        assertTrue(a.shows("Falta configurar"))       // not ready: opens on Ajustes
        a.tap("Copiar")
        assertEquals("https://srv/ev/abc", clip())
        a.type("Llave pública", "pub_prod_x")
        a.type("Llave privada", "prv_1")
        a.type("Minutos de internet para pagar", "2")
        a.tap("Guardar llaves")
        // 2 minutes is outside 3 to 30, so it is rejected before any request.
        assertEquals("Minutos para pagar: de 3 a 30", toast())
        a.type("Minutos de internet para pagar", "15")
        a.tap("Guardar llaves"); idle()
        val b = Json.parseToJsonElement(sent("PUT", "shop/settings").single().body.readUtf8()).jsonObject
        // Secrets left untyped go out as empty strings and pay_minutes as a number; the comparison
        // uses the parsed object's text, so key order matters here.
        assertEquals("""{"public_key":"pub_prod_x","private_key":"prv_1","events_secret":"","integrity_secret":"","pay_minutes":15}""",
            b.toString())
        assertEquals("Wompi conectado", toast())
        // After the keys are saved, the overview is loaded a second time.
        assertEquals(2, sent("GET", "shop").size)
    }
}
