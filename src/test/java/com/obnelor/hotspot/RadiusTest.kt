/*
 * Each test logs in, sets replies for the paths it touches, opens RadiusActivity, and checks
 * screen text, toasts and the exact requests sent. The paths that unlock the feature (paying with
 * balance, and approving the checkout on resume) are expected to reload the account through me and
 * switch the screen to the central step. Router tests take an IP from the router's address list,
 * or a typed one that must have four parts. Server failures appear as alert dialogs carrying the
 * server's detail text.
 */
package com.obnelor.hotspot

import android.app.AlertDialog
import com.obnelor.hotspot.ui.RadiusActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** RadiusActivity: the locked offer, its three ways to pay, and the Equipos tab. */
class RadiusTest : AppTest() {
    private val locked = """{"enabled":false,"price_usd":"5.00"}"""
    /**
     * A bare JSON fragment without braces, spliced into each billing config. Only the first method
     * lists details.
     */
    private val methods = """"methods":[{"name":"Binance","currency":"USDT","details":[{"label":"ID","value":"778"}]},
        {"name":"Pago Movil","currency":"VES"}]"""
    /**
     * um_version 7 is what the central card shows as version 7.
     */
    private val central = """{"id":1,"name":"Casa","address":"10.0.0.1","radius_state":"central","um_version":7}"""
    /**
     * Casa is the central, Playa is already connected, and Plaza has no state, so only Plaza
     * offers to connect.
     */
    private val enabled = """{"enabled":true,"central":$central,"routers":[$central,
        {"id":2,"name":"Playa","radius_state":"on","address":"10.0.0.2"},{"id":3,"name":"Plaza"}]}"""

    /**
     * single() also asserts that exactly one such request was sent.
     */
    private fun body(method: String, path: String) = sent(method, path).single().body.readUtf8()

    /** Picks item [i] of the list dialog on screen (choose). */
    private fun pick(i: Int) {
        (dialog() as AlertDialog).listView.performItemClick(null, i, i.toLong())
        idle()
    }

    /**
     * The labels of the list dialog on screen, in adapter order.
     */
    private fun items() = (dialog() as AlertDialog).listView.adapter.let { l -> List(l.count) { l.getItem(it).toString() } }

    @Test fun lockedOpenShowsOfferAndPaymentMethodsWithoutBalanceCard() {
        login()
        on("GET", "radius", locked)
        // A balance of 4.99 is below the price of 5.00, so no balance button is offered.
        on("GET", "billing", """{"balance_usd":"4.99","config":{$methods}}""")
        val a = open<RadiusActivity>()
        assertEquals(1, sent("GET", "radius").size)
        assertEquals(1, sent("GET", "billing").size)
        assertTrue(a.texts().toString(), a.shows("Pago único"))
        assertTrue(a.shows("Datos para pagar"))
        assertTrue(a.shows("Binance") && a.shows("778") && a.shows("5 USDT"))
        assertTrue(a.shows("Pago Movil"))
        assertFalse(a.shows("Activar con mi saldo"))
        assertFalse(a.shows("Equipos"))
    }

    @Test fun overviewErrorShowsRetryThatReloads() {
        login()
        // A 500 reply's detail text is shown with a retry button.
        on("GET", "radius", """{"detail":"Servidor caído"}""", 500)
        val a = open<RadiusActivity>()
        assertTrue(a.shows("Servidor caído"))
        on("GET", "radius", locked)
        on("GET", "billing", "{}")
        a.tap("Reintentar")
        idle()
        assertEquals(2, sent("GET", "radius").size)
        // A config with no methods falls back to asking for the payment details by chat.
        assertTrue(a.shows("Pida los datos de pago por WhatsApp."))
    }

    @Test fun balanceCoveringThePriceActivatesWithBalanceThenReloadsAccount() {
        login()
        on("GET", "radius", locked)
        // A balance of 5.00 equals the price, so the activate button appears.
        on("GET", "billing", """{"balance_usd":"5.00"}""")
        on("POST", "billing/radius", """{"enabled":true}""")
        on("GET", "me", """{"id":1,"email":"a@b.co","business_name":"N","radius_enabled":true}""")
        val a = open<RadiusActivity>()
        a.tap("Activar con mi saldo")
        // The reply is swapped before confirming, so the reload after activation returns enabled.
        on("GET", "radius", """{"enabled":true,"routers":[]}""")
        pressDialog()
        idle()
        assertTrue(body("POST", "billing/radius").contains("\"with_balance\":true"))
        assertEquals(1, sent("GET", "me").size)
        assertTrue(app.session.account!!.radiusEnabled)
        assertTrue(a.texts().toString(), a.shows("Paso 1: elija el MikroTik central"))
    }

    @Test fun reportingAPaymentSendsChosenMethodAndReferenceThenShowsPendingAndOpensWhatsApp() {
        login()
        on("GET", "radius", locked)
        on("GET", "billing", """{"config":{$methods}}""")
        on("POST", "billing/radius", """{"payment":{"id":9,"amount_usd":"5.00","method":"Pago Movil","reference":"0045"},
            "whatsapp_url":"https://wa.me/5491?text=radius"}""")
        val a = open<RadiusActivity>()
        a.tap("Pago Movil")
        // The reference is typed with spaces and must arrive trimmed as 0045.
        a.type("Número de referencia (opcional)", " 0045 ")
        a.tap("Ya pagué")
        pressDialog()
        idle()
        val b = body("POST", "billing/radius")
        assertTrue(b, b.contains("\"method\":\"Pago Movil\"") && b.contains("\"reference\":\"0045\""))
        // A reported payment sends with_balance false.
        assertTrue(b.contains("\"with_balance\":false"))
        assertTrue(a.shows("Pago en revisión: \$5 USD por Pago Movil (ref. 0045)"))
        assertEquals("https://wa.me/5491?text=radius", a.next()!!.dataString)
    }

    @Test fun paypalStartsARadiusCheckoutAndItsApprovalUnlocksOnReturn() {
        login()
        on("GET", "radius", locked)
        on("GET", "billing", """{"paypal":{"enabled":true,"fee_percent":"0"}}""")
        on("POST", "billing/paypal", """{"payment_id":31,"approve_url":"https://pay.example/ok"}""")
        // The controller is kept so the test can pause and resume the activity later.
        val c = Robolectric.buildActivity(RadiusActivity::class.java).setup()
        idle()
        val a = c.get()
        a.tap("Pagar con PayPal")
        idle()
        assertTrue(body("POST", "billing/paypal").contains("\"kind\":\"radius\""))
        assertEquals("https://pay.example/ok", a.next()!!.dataString)
        // The checkout's payment_id is stored in the session until it is checked.
        assertEquals(31, app.session.paypalCheckout)

        on("POST", "billing/paypal/31/check", """{"status":"approved","message":"Listo"}""")
        on("GET", "radius", """{"enabled":true}""")
        on("GET", "me", """{"id":1,"email":"a@b.co","business_name":"N","radius_enabled":true}""")
        // Resuming checks the stored checkout. Approval clears it to 0, reloads me, and unlocks
        // the screen.
        c.pause().resume()
        idle()
        assertEquals(0, app.session.paypalCheckout)
        assertEquals(1, sent("GET", "me").size)
        assertTrue(app.session.account!!.radiusEnabled)
        assertTrue(a.shows("Paso 1: elija el MikroTik central"))
    }

    @Test fun choosingTheCentralSendsRouterAndListedAddress() {
        login()
        on("GET", "radius", """{"enabled":true,"routers":[{"id":1,"name":"Casa"},{"id":2,"name":"Playa"}]}""")
        on("GET", "radius/routers/2/addresses", """[{"ip":"192.168.88.2","interface":"bridge"}]""")
        on("POST", "radius/central", central)
        val a = open<RadiusActivity>()
        a.tap("Elegir MikroTik central")
        // Index 1 is Playa, so its addresses are requested with id 2.
        pick(1)
        // The listed addresses come first, and the typed option is always last.
        assertEquals(listOf("192.168.88.2  (bridge)", "Escribir otra IP"), items())
        pick(0)
        assertEquals("""{"router_id":2,"address":"192.168.88.2"}""", body("POST", "radius/central"))
        // The central is saved, then the overview is reloaded.
        assertEquals(2, sent("GET", "radius").size)
    }

    @Test fun tabsNeedACentralFirst() {
        login()
        on("GET", "radius", """{"enabled":true,"routers":[{"id":1,"name":"Casa"}]}""")
        val a = open<RadiusActivity>()
        a.tap("Planes")
        idle()
        assertTrue(a.shows("Primero elija el MikroTik central en la pestaña Equipos."))
        assertFalse(a.shows("Generar"))
        // Without a central, the plans tab requests nothing.
        assertTrue(sent("GET", "radius/plans").isEmpty())
    }

    @Test fun typedCentralAddressMustLookLikeAnIp() {
        login()
        on("GET", "radius", enabled)
        on("GET", "radius/routers/1/addresses", "[]")
        on("POST", "radius/central", central)
        val a = open<RadiusActivity>()
        a.tap("Cambiar IP")
        idle()
        pick(0) // "Escribir otra IP"
        // 10.0.0 has only three parts, so the dialog stays open and nothing is sent.
        a.type("IP (ej. 192.168.88.1)", "10.0.0")
        pressDialog()
        assertTrue(dialog()!!.isShowing)
        assertTrue(sent("POST", "radius/central").isEmpty())
        a.type("IP (ej. 192.168.88.1)", "10.0.0.9")
        pressDialog()
        idle()
        assertEquals("""{"router_id":1,"address":"10.0.0.9"}""", body("POST", "radius/central"))
    }

    @Test fun removingTheCentralDeletesItAfterConfirm() {
        login()
        on("GET", "radius", enabled)
        on("DELETE", "radius/central", """{"ok":true}""")
        val a = open<RadiusActivity>()
        // The central card shows the version and the address from the central JSON.
        assertTrue(a.shows("User Manager v7") && a.shows("10.0.0.1"))
        a.tap("Quitar")
        pressDialog()
        idle()
        assertEquals(1, sent("DELETE", "radius/central").size)
        // The overview is reloaded after the central is removed.
        assertEquals(2, sent("GET", "radius").size)
        assertEquals("Central quitado", toast())
    }

    @Test fun otherRoutersConnectWithAChosenAddressAndDisconnect() {
        login()
        on("GET", "radius", enabled)
        on("GET", "radius/routers/3/addresses", """[{"ip":"10.0.0.3","interface":"ether1"}]""")
        on("POST", "radius/routers/3/connect", """{"id":3,"radius_state":"on"}""")
        on("POST", "radius/routers/2/disconnect", """{"id":2}""")
        val a = open<RadiusActivity>()
        // Playa's line shows its own address and then the central's.
        assertTrue(a.shows("Pregunta desde 10.0.0.2 a 10.0.0.1"))
        a.tap("Conectar al central")
        idle()
        pick(0)
        // The connect body holds only the chosen address; the router id travels in the path.
        assertEquals("""{"address":"10.0.0.3"}""", body("POST", "radius/routers/3/connect"))
        assertEquals("Plaza conectado al RADIUS", toast())
        a.tap("Desconectar")
        pressDialog()
        idle()
        assertEquals(1, sent("POST", "radius/routers/2/disconnect").size)
        // Only Playa has a Desconectar button; the central is never disconnected.
        assertTrue(sent("POST", "radius/routers/1/disconnect").isEmpty())
    }

    @Test fun unreachableRouterOrFailedConnectShowAnAlert() {
        login()
        on("GET", "radius", enabled)
        on("GET", "radius/routers/3/addresses", """{"detail":"Sin respuesta"}""", 502)
        val a = open<RadiusActivity>()
        a.tap("Conectar al central")
        idle()
        // A 502 on the address list gives a No responde alert with the server's detail.
        assertTrue(dialog()!!.window!!.decorView.texts().containsAll(listOf("No responde", "Sin respuesta")))
        dialog()!!.dismiss()
        on("GET", "radius/routers/3/addresses", """[{"ip":"10.0.0.3"}]""")
        on("POST", "radius/routers/3/connect", """{"detail":"Timeout"}""", 504)
        a.tap("Conectar al central")
        idle()
        pick(0)
        assertTrue(dialog()!!.window!!.decorView.texts().containsAll(listOf("No se pudo conectar", "Timeout")))
        // Neither failure reloads the overview.
        assertEquals(1, sent("GET", "radius").size)
    }
}
