/*
 * Tests the subscriber detail and form screens against stubbed API responses, checking both what
 * they show and the request bodies they send. Each test registers responses, opens a screen
 * through detail or form (both log in and stub subscriber 7), then inspects the requests recorded
 * for each path. A stub registered after a screen opens replaces what later reloads receive, which
 * is how the cut test makes the reload return a cut subscriber.
 */
package com.obnelor.hotspot

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import com.obnelor.hotspot.ui.SubscriberActivity
import com.obnelor.hotspot.ui.SubscriberFormActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class SubscriberTest : AppTest() {
    /**
     * Builds the subscriber JSON, where state follows status: ana("cortado") yields state
     * "cortado" and any other status yields "al_dia". The online text is spliced in raw, so
     * passing "null" produces a JSON null rather than a string.
     */
    private fun ana(status: String = "activo", online: String = """{"address":"10.0.0.5","uptime":"1h2m"}""") =
        """{"id":7,"name":"Ana Ruiz","plan_name":"10 Megas","username":"ana.ruiz","password":"x9","price":"20",
        "status":"$status","state":"${if (status == "cortado") "cortado" else "al_dia"}","months_owed":0,"router_id":1,
        "plan_id":4,"phone":"+58 414 5550000","paid_until":"2030-05-01","online":$online,
        "payments":[{"id":1,"number":12,"amount":"40","months":2,"method":"Zelle","paid_until_after":"2030-05-01"}]}"""

    private fun detail(json: String = ana()): SubscriberActivity {
        login()
        on("GET", "pppoe/subscribers/7", json)
        return open(Intent(app, SubscriberActivity::class.java).putExtra("subscriber_id", 7))
    }

    /**
     * The options stub offers two routers and two plans, so index 1 of each spinner means router 2
     * and plan 6 priced 35. An id of 0 opens the create form, while 7 loads ana() for editing.
     */
    private fun form(id: Int = 0): SubscriberFormActivity {
        login()
        on("GET", "pppoe", """{"enabled":true,"limit":50,"routers":[{"id":1,"name":"Torre"},{"id":2,"name":"Cerro"}],
            "plans":[{"id":4,"name":"10 Megas","price":"20"},{"id":6,"name":"20 Megas","price":"35"}]}""")
        on("GET", "pppoe/subscribers/7", ana())
        return open(Intent(app, SubscriberFormActivity::class.java).putExtra("subscriber_id", id))
    }

    /**
     * Collects spinners depth-first in view-tree order, which the create test relies on to
     * destructure the first two as router and plan.
     */
    private fun Activity.spinners(): List<Spinner> {
        val out = mutableListOf<Spinner>()
        fun walk(v: View) { if (v is Spinner) out += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(window.decorView)
        return out
    }

    @Test fun detailShowsStateConnectionAndPayments() {
        val a = detail()
        // Receipt number 12 must appear zero-padded as 00012, and the two-month payment as "2
        // meses".
        for (t in listOf("Ana Ruiz", "Al día", "Conectado · 10.0.0.5 · 1h2m", "Recibo 00012 · $40", "2 meses", "ana.ruiz"))
            assertTrue(t + a.texts(), a.shows(t))
        // An empty address counts as offline, while a null online object means the router returned
        // no data.
        assertTrue(detail(ana(online = """{"address":""}""")).shows("Desconectado"))
        assertTrue(detail(ana(online = "null")).shows("Sin datos (MikroTik sin respuesta)"))
    }

    @Test fun collectPostsThePaymentAndReloads() {
        on("POST", "pppoe/subscribers/7/payments", """{"payment":{"id":2,"number":13,"amount":"20"},"receipt":"Recibo 00013",
            "subscriber":{"id":7,"name":"Ana Ruiz"}}""")
        val a = detail()
        a.tap("Cobrar"); idle()
        pressDialog(); idle()
        val body = sent("POST", "pppoe/subscribers/7/payments").single().body.readUtf8()
        // With no input, the collect dialog defaults to one month at the plan price of 20, paid in
        // cash.
        assertTrue(body, body.contains("\"months\":1") && body.contains("\"amount\":\"20\"") && body.contains("\"method\":\"Efectivo\""))
        assertTrue(dialog()!!.window!!.decorView.texts().contains("Recibo 00013"))
        // Two GETs are expected: the first load and the reload after the payment.
        assertEquals(2, sent("GET", "pppoe/subscribers/7").size)
    }

    @Test fun cutThenActivate() {
        on("POST", "pppoe/subscribers/7/cut", ana("cortado"))
        on("POST", "pppoe/subscribers/7/activate", ana())
        val a = detail()
        a.tap("Cortar"); idle()
        // Re-stubbed before confirming so the reload after the cut returns the cut state, which
        // then offers Reactivar.
        on("GET", "pppoe/subscribers/7", ana("cortado"))
        pressDialog(); idle()
        assertEquals(1, sent("POST", "pppoe/subscribers/7/cut").size)
        assertTrue(a.shows("Cortado"))
        a.tap("Reactivar"); idle()
        pressDialog(); idle()
        assertEquals(1, sent("POST", "pppoe/subscribers/7/activate").size)
    }

    @Test fun retireClosesTheScreenAndEditOpensTheForm() {
        on("DELETE", "pppoe/subscribers/7", """{"ok":true}""")
        val a = detail()
        a.menu("Editar")
        val edit = a.next()!!
        assertEquals(SubscriberFormActivity::class.java.name, edit.component!!.className)
        assertEquals(7, edit.getIntExtra("subscriber_id", 0))
        a.menu("Dar de baja")
        pressDialog(); idle()
        assertEquals(1, sent("DELETE", "pppoe/subscribers/7").size)
        assertTrue(a.isFinishing)
    }

    @Test fun createSendsTheFormAndOpensTheNewSubscriber() {
        on("POST", "pppoe/subscribers", """{"id":9,"name":"María Pérez","username":"maria.perez","password":"k3y"}""")
        val a = form()
        a.type("Nombre y apellido", "María Pérez")
        a.type("Cédula (opcional)", "V-123")
        a.type("WhatsApp", "+58 414 1112233")
        a.type("Dirección (opcional)", "Calle 1")
        val (router, plan) = a.spinners()
        // Index 1 picks Cerro (id 2) and 20 Megas (id 6), whose price of 35 the form copies into
        // the body.
        router.setSelection(1); plan.setSelection(1); idle()
        a.type("IP fija (opcional)", "10.9.0.2")
        a.type("Clave (vacía = se crea sola)", "pw1")
        a.tap("Crear abonado"); idle()
        val body = sent("POST", "pppoe/subscribers").single().body.readUtf8()
        // The username was never typed, so the form is expected to derive maria.perez from the
        // name.
        for (k in listOf("\"name\":\"María Pérez\"", "\"doc\":\"V-123\"", "\"phone\":\"+58 414 1112233\"", "\"address\":\"Calle 1\"",
            "\"router_id\":2", "\"plan_id\":6", "\"username\":\"maria.perez\"", "\"password\":\"pw1\"", "\"fixed_ip\":\"10.9.0.2\"",
            "\"price\":\"35\"")) assertTrue(body, body.contains(k))
        // The credentials shown come from the server response, so the password is k3y, not the
        // typed pw1.
        assertTrue(dialog()!!.window!!.decorView.texts().any { it.contains("Usuario: maria.perez\nClave: k3y") })
        a.tap("Listo"); idle()
        // Listo opens the new subscriber with the id 9 from the response, then closes the form.
        assertEquals(9, a.next()!!.getIntExtra("subscriber_id", 0))
        assertTrue(a.isFinishing)
    }

    @Test fun editLoadsTheSubscriberAndPutsTheChanges() {
        on("PUT", "pppoe/subscribers/7", ana())
        val a = form(7)
        a.type("WhatsApp", "+58 424 0000001")
        a.type("Precio al mes", "18,5")
        a.tap("Guardar"); idle()
        val body = sent("PUT", "pppoe/subscribers/7").single().body.readUtf8()
        // The comma in 18,5 is sent as 18.5, untouched fields keep the loaded values, and the
        // password goes out empty.
        for (k in listOf("\"name\":\"Ana Ruiz\"", "\"phone\":\"+58 424 0000001\"", "\"username\":\"ana.ruiz\"", "\"price\":\"18.5\"",
            "\"router_id\":1", "\"plan_id\":4", "\"password\":\"\"", "\"paid_until\":\"2030-05-01\"")) assertTrue(body, body.contains(k))
        assertTrue(a.isFinishing)
    }

    @Test fun missingNameOrBadUserIsRefusedByTheForm() {
        val a = form()
        a.tap("Crear abonado")
        assertEquals("Escriba el nombre", ShadowToast.getTextOfLatestToast())
        a.type("Nombre y apellido", "Luis Gil")
        a.type("Usuario", "luis gil")
        a.tap("Crear abonado")
        assertEquals("Usuario sin espacios ni tildes (letras, números, punto)", ShadowToast.getTextOfLatestToast())
        assertTrue(sent("POST", "pppoe/subscribers").isEmpty())
    }
}
