/*
 * Runs the customer billing screen against one GET billing fixture from billing(). Its balance and
 * extra arguments change the balance and add pending payments, history, moves or PayPal settings.
 * The tests follow the price arithmetic on screen, paying from balance, reporting a payment or
 * top-up and then opening WhatsApp. They also cover the PayPal round trip, where
 * session.paypalCheckout holds the payment id between leaving for the browser and coming back.
 */
package com.obnelor.hotspot

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.obnelor.hotspot.ui.BillingActivity
import com.obnelor.hotspot.ui.HomeActivity
import com.obnelor.hotspot.ui.PaypalReturnActivity
import com.obnelor.hotspot.util.Fmt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class BillingTest : AppTest() {
    // Emprendedor 10 + 5 per extra router, remote 3; pools 2, PPPoE 5 per block of 10, shop 4; 1 USD = 40 Bs.
    // With 2 routers and 23 PPPoE subscribers in use the screen starts at 2 routers + 3 blocks = 30 USD.
    private fun billing(balance: String = "6.50", extra: String = "") = """{"config":{"whatsapp":"+58 424 1112233",
        "price_pool":"2","price_pppoe_block":"5","pppoe_block_size":10,"price_shop":"4",
        "rates":[{"code":"VES","label":"Bolívares","rate":"40"}],
        "methods":[{"name":"Pago Móvil","currency":"VES","details":[{"label":"Teléfono","value":"0424-0000000"}]},
                   {"name":"Binance","currency":"USDT","details":[{"label":"Pay ID","value":"12345"}]}],
        "plans":[{"key":"emprendedor","name":"Emprendedor","price_first_router":"10","price_extra_router":"5",
                  "price_remote_access":"3","vouchers_per_router":500},
                 {"key":"pro","name":"Pro","price_first_router":"20","price_extra_router":"8","price_remote_access":"0"}]},
        "current":{"plan":"emprendedor","routers":1},"current_quote":{"monthly_usd":"10.00","total_usd":"10.00"},
        "routers_in_use":2,"pppoe_in_use":23,"plan_expires_at":"2030-01-15T12:00:00Z","balance_usd":"$balance",
        "vouchers_limit":500,"vouchers_month":[{"router_id":1,"name":"Centro","used":120}]$extra}"""

    /** Taps the [n]th view showing [text] (or described by it). */
    private fun Activity.tapAt(text: String, n: Int) {
        // n is 0-based over views whose exact text or content description equals text. The
        // steppers repeat "Menos" and "Más", so the index picks one of them.
        var v = window.decorView.all().filter {
            (it is TextView && it.text.toString().trim() == text) || it.contentDescription == text }[n]
        // The label may sit inside a clickable row or button, so the loop climbs until it reaches
        // one, and ends in an exception if none is clickable.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    /**
     * single() fails unless exactly one request reached method and path.
     */
    private fun body(method: String, path: String) =
        Json.parseToJsonElement(sent(method, path).single().body.readUtf8()).jsonObject

    @Test fun opensWithPlanCardUsageExpiryBalanceAndPendingPayment() {
        login()
        on("GET", "billing", billing(extra = ""","pending":{"id":3,"amount_usd":"30","method":"Binance","reference":"77"},
            "history":[{"id":2,"status":"rejected","amount_usd":"10","admin_note":"no llegó"}]"""))
        val a = open<BillingActivity>()
        val t = a.texts()
        // "2 en uso de 1" pairs routers_in_use 2 with the current plan's 1 router. The $3.50
        // shortfall is the current monthly 10.00 minus the 6.50 balance.
        listOf("Plan Emprendedor", "Activo", "$10 USD", "500 por MikroTik al mes", "Centro", "120 de 500 este mes",
            "2 en uso de 1", Fmt.date("2030-01-15T12:00:00Z"), "$6.50 USD",
            "Le faltan $3.50 USD para que el próximo mes se pague solo.").forEach { assertTrue(it, it in t) }
        assertTrue(a.shows("Pago en revisión: $30 USD por Binance (ref. 77)"))
        // a rejected payment only shows while nothing is pending
        assertFalse(a.shows("fue rechazado"))
        // The screen loads billing only once on opening.
        assertEquals(1, sent("GET", "billing").size)
    }

    /**
     * A 402 shows the server's detail with Reintentar and opens no dialog.
     */
    @Test fun anExpiredPlanOnBillingShowsTheErrorWithoutThePlanPrompt() {
        login()
        on("GET", "billing", """{"detail":"Su plan venció"}""", 402)
        val a = open<BillingActivity>()
        assertTrue(a.shows("Su plan venció"))
        assertTrue(a.shows("Reintentar"))
        assertNull(dialog())
    }

    /**
     * Start: Emprendedor with the 2 routers in use costs 10 + 5 = 15, and 23 PPPoE subscribers
     * need 3 blocks of 10 at 5 each, another 15, so 30 USD, which is Bs 1.200,00 at 40 per dollar.
     * The steps below add +5 for a third router and +3 for remote access. Pro is 20 + 2 × 8 with
     * remote at 0, plus the same 15. A pool adds +2 and online sale adds +4.
     */
    @Test fun theTotalFollowsTierRoutersRemotePoolsPppoeShopAndMonths() {
        login()
        on("GET", "billing", billing())
        val a = open<BillingActivity>()
        // floors: the routers and PPPoE blocks in use
        assertTrue(a.texts().containsAll(listOf("$30 USD", "≈ Bs 1.200,00")))
        a.tap("Menos")
        assertEquals("Tiene 2 equipos registrados", toast())
        // Index 2 is the third "Menos", the PPPoE stepper, which may not go below the 23
        // subscribers in use.
        a.tapAt("Menos", 2)
        assertEquals("Tiene 23 abonados PPPoE: el plan debe cubrirlos.", toast())
        a.tap("Más"); assertTrue(a.shows("$35 USD"))                    // 3 routers
        a.flip("Acceso remoto por VPN"); assertTrue(a.shows("$38 USD"))
        a.tap("Pro"); assertTrue(a.shows("$51 USD"))                    // 20 + 2 × 8, remote included, + 15
        a.tapAt("Más", 1); assertTrue(a.shows("$53 USD"))               // one private network
        a.flip("Venta en línea por el portal"); assertTrue(a.shows("$57 USD"))
        // Six months turns the monthly 57 into 342, and the summary shows the 3 blocks × 10 as 30
        // subscribers.
        a.tap("6")
        assertTrue(a.texts().containsAll(listOf("$342 USD", "$57 USD al mes × 6 meses",
            "Pro: 3 MikroTik + acceso remoto + 1 red privada + PPPoE hasta 30 abonados + venta en línea · 6 meses")))
    }

    /**
     * With 6.50 against a 30 total, the pay-from-balance button is absent; a second screen with
     * 40.00 leaves 10. The renew body sends pppoe as the block count 3, not the 23 subscribers.
     * After the reply, which moves the expiry one month, the account is read once from me.
     */
    @Test fun paysWithBalanceOnlyWhenItCoversTheTotalThenReadsTheAccount() {
        login()
        on("GET", "billing", billing())
        val short = open<BillingActivity>()
        assertTrue(short.shows("Su saldo ($6.50 USD) no alcanza para este total"))
        assertFalse(short.shows("Pagar con mi saldo"))

        on("GET", "billing", billing("40.00"))
        on("POST", "billing/renew", billing("10.00").replace("2030-01-15", "2030-02-15"))
        on("GET", "me", """{"id":1,"email":"a@b.co","business_name":"Renovado"}""")
        val a = open<BillingActivity>()
        assertTrue(a.shows("Le quedan $10 USD."))
        a.tap("Pagar con mi saldo")
        pressDialog(); idle()
        val b = body("POST", "billing/renew")
        assertEquals(listOf("emprendedor", "2", "3", "1"), listOf("plan", "routers", "pppoe", "months").map { b.s(it) })
        assertEquals("Listo: plan pagado con su saldo", toast())
        assertTrue(a.shows(Fmt.date("2030-02-15T12:00:00Z")))
        assertEquals(1, sent("GET", "me").size)
        assertEquals("Renovado", app.session.account!!.businessName)
    }

    /**
     * Copying uses the first method, Pago Móvil, with the 30 USD total converted to Bs 1.200,00.
     * Choosing Binance and a reference and then confirming posts them with the plan's routers and
     * PPPoE blocks. The screen then shows the payment as pending and opens the whatsapp_url from
     * the reply.
     */
    @Test fun reportsAPaymentWithMethodAndReferenceThenOpensTheServersWhatsApp() {
        login()
        on("GET", "billing", billing())
        on("POST", "billing/payments", """{"payment":{"id":9,"amount_usd":"30.00","method":"Binance",
            "reference":"004512","status":"pending"},"whatsapp_url":"https://wa.me/584241112233?text=Pago%209"}""")
        val a = open<BillingActivity>()
        a.tap("Copiar todos los datos")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertEquals("Pago Móvil\nTeléfono: 0424-0000000\nMonto: Bs 1.200,00", clip)
        a.tap("Binance")
        a.type("Número de referencia (opcional)", "004512")
        a.tap("Ya pagué")
        assertTrue(dialog()!!.window!!.decorView.texts().contains("¿Ya pagó $30 USD?"))
        pressDialog(); idle()
        val b = body("POST", "billing/payments")
        assertEquals(listOf("Binance", "004512", "2", "3", "emprendedor"),
            listOf("method", "reference", "routers", "pppoe", "plan").map { b.s(it) })
        assertTrue(a.shows("Pago en revisión: $30 USD por Binance (ref. 004512)"))
        val wa = a.next()!!
        assertEquals(Intent.ACTION_VIEW, wa.action)
        assertEquals("https://wa.me/584241112233?text=Pago%209", wa.dataString)
    }

    /**
     * The preset "$30 · 3 meses" is three months of the 10 USD plan. The custom amount dialog
     * refuses 1000.01 with a toast and stays open, then accepts "20,5" as 20.50, which the top-up
     * body sends as text.
     */
    @Test fun topsUpAnAmountInsideItsBoundsAndReportsIt() {
        login()
        on("GET", "billing", billing())
        on("POST", "billing/topups", """{"payment":{"id":4,"kind":"topup","amount_usd":"20.50","method":"Pago Móvil"},
            "whatsapp_url":"https://wa.me/584241112233?text=Recarga"}""")
        val a = open<BillingActivity>()
        a.tap("Recargar saldo")
        a.tap("$30 · 3 meses")
        assertTrue(a.shows("Alcanza para 3 meses de su plan actual ($10 USD al mes)."))
        a.tap("Otro monto"); idle()
        a.type("Monto en dólares (USD)", "1000.01")
        pressDialog()
        assertEquals("Escriba un monto de 1 a 1000 USD", toast())
        a.type("Monto en dólares (USD)", "20,5")
        pressDialog()
        assertNull(dialog())
        assertTrue(a.shows("$20.50 USD"))
        a.type("Número de referencia (opcional)", "88")
        a.tap("Ya pagué"); pressDialog(); idle()
        val b = body("POST", "billing/topups")
        assertEquals(listOf("20.50", "Pago Móvil", "88"), listOf("amount_usd", "method", "reference").map { b.s(it) })
        assertTrue(a.shows("Recarga en revisión: $20.50 USD por Pago Móvil"))
        assertEquals("https://wa.me/584241112233?text=Recarga", a.next()!!.dataString)
    }

    @Test fun payPalOpensTheApproveUrlAndTheReturnChecksIt() {
        login()
        on("GET", "billing", billing(extra = ""","paypal":{"enabled":true,"fee_percent":"3.5"}"""))
        on("POST", "billing/paypal", """{"payment_id":77,"approve_url":"https://paypal.test/approve/77"}""")
        on("POST", "billing/paypal/77/check", """{"status":"checkout","message":"Aún no termina el pago"}""")
        on("GET", "me", """{"id":1,"email":"a@b.co","business_name":"Mi Negocio"}""")
        // The controller is kept so the same screen can be paused and resumed later.
        val c = Robolectric.buildActivity(BillingActivity::class.java).setup()
        val a = c.get().also { idle() }
        // A 3.5% PayPal fee on the 30 total gives 31.05.
        assertTrue(a.shows("$31.05 USD"))
        a.tap("Pagar con PayPal"); idle()
        val b = body("POST", "billing/paypal")
        assertEquals("plan", b.s("kind"))
        assertEquals("3", b["plan"]!!.jsonObject.s("pppoe"))
        assertEquals(Uri.parse("https://paypal.test/approve/77"), a.next()!!.data)
        // The payment id stays in the session while the user is away in the browser.
        assertEquals(77, app.session.paypalCheckout)

        // the browser sends the user back through the deep link: the app's own start screen comes forward
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("com.obnelor.hotspot://paypal/return?payment_id=77"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // The manifest must route the custom-scheme return link to PaypalReturnActivity, which
        // starts Home and finishes itself.
        assertEquals(PaypalReturnActivity::class.java.name,
            app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val back = Robolectric.buildActivity(PaypalReturnActivity::class.java, link).setup().get()
        assertEquals(HomeActivity::class.java.name, back.next()!!.component!!.className)
        assertTrue(back.isFinishing)

        // Each resume posts a check for the stored payment id.
        c.pause().resume(); idle()          // still in checkout: kept, nothing reloaded
        assertEquals("Aún no termina el pago", toast())
        assertEquals(77, app.session.paypalCheckout)
        assertEquals(1, sent("GET", "billing").size)

        on("POST", "billing/paypal/77/check", """{"status":"cancelled","message":"Pago cancelado en PayPal"}""")
        c.pause().resume(); idle()
        assertEquals("Pago cancelado en PayPal", toast())
        // A cancelled payment clears the stored id to 0, reloads billing and reads the account
        // once.
        assertEquals(0, app.session.paypalCheckout)
        assertEquals(2, sent("GET", "billing").size)
        assertEquals(1, sent("GET", "me").size)

        // Home checks a pending checkout when it resumes too
        app.session.paypalCheckout = 77
        Robolectric.buildActivity(HomeActivity::class.java).setup(); idle()
        // Three checks in all: two from the BillingActivity resumes and one from Home.
        assertEquals(3, sent("POST", "billing/paypal/77/check").size)
    }

    /**
     * Moves show signed amounts ("+$20", and "−$10" with a minus sign). A rejected top-up with
     * nothing pending shows its admin note, and the approved payment is summed up from plan_tier,
     * routers, remote_access and months.
     */
    @Test fun historyListsMovesAndPaymentsAndSupportOpensWhatsApp() {
        login()
        on("GET", "billing", billing(extra = ""","moves":[
            {"id":1,"kind":"topup","amount_usd":"20.00","balance_usd":"26.50"},
            {"id":2,"kind":"plan","amount_usd":"-10.00","balance_usd":"16.50"}],
            "history":[{"id":6,"kind":"topup","amount_usd":"20","status":"rejected","admin_note":"no llegó"},
            {"id":5,"plan_tier":"pro","routers":2,"remote_access":true,"months":3,"amount_usd":"60","status":"approved"}]"""))
        val a = open<BillingActivity>()
        val t = a.texts()
        assertTrue(a.shows("Su último aviso de recarga ($20 USD) fue rechazado: no llegó. Escríbanos por WhatsApp."))
        listOf("Movimientos del saldo", "Recarga", "+$20", "Pago del plan", "−$10", "Pagos anteriores",
            "$60 USD", "Aprobado", "Rechazado").forEach { assertTrue(it, it in t) }
        assertTrue(a.shows("Pro: 2 MikroTik + acceso remoto · 3 meses"))
        a.tap("¿Algún problema? Escríbanos por WhatsApp")
        val wa = a.next()!!.data!!
        assertEquals("wa.me", wa.host)
        // The number matches the config's "+58 424 1112233" with the plus and the spaces dropped.
        assertEquals("/584241112233", wa.path)
        // The message text names the logged-in business.
        assertTrue(wa.getQueryParameter("text")!!.contains("Negocio: Mi Negocio"))
    }
}
