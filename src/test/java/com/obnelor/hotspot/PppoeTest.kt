/*
 * Drives PppoeActivity under Robolectric and checks both what it shows and which requests it sends
 * to the server. Each test goes through start(), which logs in, pairs the overview, subscriber and
 * collect GET paths with their JSON, and opens the activity. Tests that need other replies pass
 * them for their paths before the action that triggers them, sometimes even before start().
 * Assertions read back the sent requests by method and path, check their query parameters or JSON
 * bodies, and follow the intents that lead to billing, the subscriber form, a chat link or a share
 * sheet.
 */
package com.obnelor.hotspot

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.obnelor.hotspot.ui.BillingActivity
import com.obnelor.hotspot.ui.PppoeActivity
import com.obnelor.hotspot.ui.SubscriberActivity
import com.obnelor.hotspot.ui.SubscriberFormActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class PppoeTest : AppTest() {
    /**
     * One subscriber with id 5, one month owed at 20 and a chat link. The subscriber list, the
     * collect list, the payment test and the reminder test all use it, and the payment and
     * reminder paths address it by that id 5.
     */
    private val ana = """{"id":5,"name":"Ana Ruiz","plan_name":"10 Megas","username":"ana","price":"20","state":"vencido",
        "months_owed":1,"owed":"20","whatsapp_url":"https://wa.me/58414?text=hola"}"""
    /**
     * Builds the overview JSON with three knobs. enabled=false gives the locked offer, plans="[]"
     * leaves no plans, and used is measured against the fixed limit of 50, so used=50 means full.
     * The other figures are the ones the first test expects on screen; for example, owed_total
     * 25.5 is shown as $25.50.
     */
    private fun overview(enabled: Boolean = true, plans: String = PLANS, used: Int = 3) = """{"enabled":$enabled,"limit":50,
        "used":$used,"price_block":"5","block_size":50,"counts":{"activos":2,"cortados":1,"vencidos":1},"collected_month":"40",
        "owed_total":"25.5","settings":{"grace_days":3,"remind_days":5,"notice_phone":"+58 414","notice_text":"Pague"},
        "plans":$plans,"routers":[{"id":1,"name":"Torre","status":"online","notice":false}]}"""

    private fun start(ov: String = overview(), subs: String = "[$ana]"): PppoeActivity {
        login()
        on("GET", "pppoe", ov)
        on("GET", "pppoe/subscribers", subs)
        // The collect list always holds just ana here; the reminder test builds its own setup to
        // add a second entry.
        on("GET", "pppoe/collect", "[$ana]")
        return open()
    }

    /**
     * True when any text in the dialog on screen contains the fragment. It throws instead when no
     * dialog is showing.
     */
    private fun says(text: String) = dialog()!!.window!!.decorView.texts().any { it.contains(text) }

    /**
     * The label Cortados also appears among the overview counts, so the match is narrowed to
     * clickable views and then to the last one found.
     */
    private fun Activity.tapChip(text: String) =
        root().all().filterIsInstance<TextView>().last { it.text.toString() == text && it.isClickable }.performClick()

    @Config(qualifiers = "h820dp")
    @Test fun overviewShowsCountsAndTotalsOpensASubscriberAndNew() {
        val a = start()
        for (t in listOf("2", "Activos", "1", "Cortados", "$25.50", "3 de 50 abonados", "Cobrado este mes $40"))
            assertTrue(t, a.texts().contains(t))
        // Advances the main looper clock by 50 ms so that main-thread work queued up to then has
        // run before the subscriber row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // The row text joins plan_name, username, months_owed and owed from the ana JSON.
        assertTrue(a.texts().toString(), a.shows("10 Megas · ana · Debe 1 mes · $20"))
        val req = sent("GET", "pppoe/subscribers").single().requestUrl!!
        // With no chip chosen, the first list request carries no state parameter at all.
        assertEquals(null, req.queryParameter("state"))
        val list = a.root().all().filterIsInstance<ListView>().single()
        list.performItemClick(list.getChildAt(0), 0, 0)
        assertEquals(5, a.next()!!.getIntExtra("subscriber_id", 0))
        a.tap("Nuevo")
        assertEquals(SubscriberFormActivity::class.java.name, a.next()!!.component!!.className)
    }

    @Test fun lockedOverviewOffersThePlanAndLoadsNoSubscribers() {
        val a = start(overview(enabled = false))
        // enabled=false turns price_block "5" into the $5 offer, and the subscriber list is never
        // requested.
        assertTrue(a.shows("$5 USD"))
        a.tap("Agregar a mi plan")
        assertEquals(BillingActivity::class.java.name, a.next()!!.component!!.className)
        assertTrue(sent("GET", "pppoe/subscribers").isEmpty())
    }

    @Test fun newNeedsAPlanAndRoomLeft() {
        // With no plans, Nuevo opens the plan dialog instead of the subscriber form, so no
        // activity is started.
        val a = start(overview(plans = "[]"), subs = "[]")
        assertTrue(a.shows("Primero cree un plan"))
        a.tap("Nuevo")
        assertTrue(a.shows("Nuevo plan"))
        assertEquals(null, a.next())
        // used=50 against the limit of 50 leaves no room, so Nuevo shows a dialog whose button
        // leads to BillingActivity.
        val full = start(overview(used = 50))
        full.tap("Nuevo"); idle()
        assertTrue(says("Ir a Mi plan"))
        pressDialog(); idle()
        assertEquals(BillingActivity::class.java.name, full.next()!!.component!!.className)
    }

    @Test fun stateFilterAndSearchAreAskedOfTheServer() {
        val a = start(subs = "[]")
        assertTrue(a.shows("Aún no tiene abonados"))
        // The filter is sent to the server as the state parameter rather than applied to the rows
        // already shown.
        a.tapChip("Cortados"); idle()
        assertEquals("cortados", sent("GET", "pppoe/subscribers").last().requestUrl!!.queryParameter("state"))
        assertTrue(a.shows("Nadie con este filtro."))
        // The search text carries outer spaces to prove it is trimmed into q, while the chosen
        // state stays in the same request.
        a.root().all().filterIsInstance<EditText>().single { it.hint == "Buscar nombre, usuario o cédula" }.setText(" ana ")
        a.tap("Buscar"); idle()
        val url = sent("GET", "pppoe/subscribers").last().requestUrl!!
        assertEquals("ana", url.queryParameter("q"))
        assertEquals("cortados", url.queryParameter("state"))
    }

    @Test fun collectTabTakesAPaymentAndShowsTheReceipt() {
        on("POST", "pppoe/subscribers/5/payments", """{"payment":{"id":9,"number":12,"amount":"40","months":2},
            "receipt":"Recibo 00012: Ana Ruiz pagó $40","whatsapp_url":"https://wa.me/58414?text=r","subscriber":{"id":5,"name":"Ana Ruiz"}}""")
        val a = start()
        a.tap("Por cobrar"); idle()
        assertEquals(1, sent("GET", "pppoe/collect").size)
        assertTrue(a.shows("Ana Ruiz"))
        a.tap("Cobrar"); idle()
        // An empty amount must give a toast and send no payment.
        a.type("Monto recibido", "")
        pressDialog(); idle()
        assertEquals("Escriba el monto recibido", ShadowToast.getTextOfLatestToast())
        assertTrue(sent("POST", "pppoe/subscribers/5/payments").isEmpty())
        // The dialog's two spinners are destructured in screen order: months first, then method.
        val (months, method) = a.root().all().filterIsInstance<Spinner>()
        // Picking two months refills the amount with 40, twice the plan price of 20. Method index
        // 4 is the one the body check expects.
        months.setSelection(1); method.setSelection(4); idle()
        assertEquals("40", a.root().all().filterIsInstance<EditText>().first().text.toString())
        a.type("Referencia (opcional)", " 778 ")
        pressDialog(); idle()
        val body = sent("POST", "pppoe/subscribers/5/payments").single().body.readUtf8()
        // The reference typed with spaces must arrive trimmed as 778.
        for (k in listOf("\"months\":2", "\"amount\":\"40\"", "\"method\":\"Zelle\"", "\"reference\":\"778\""))
            assertTrue(body, body.contains(k))
        val receipt = dialog() as AlertDialog
        assertTrue(says("Recibo 00012: Ana Ruiz pagó $40"))
        receipt.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // The positive button opens the chat link from the payment reply.
        assertEquals("https://wa.me/58414?text=r", a.next()!!.dataString)
        receipt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); idle()
        // The neutral button wraps a send intent in a chooser, so the receipt text is read from
        // the inner intent.
        val share = a.next()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Recibo 00012: Ana Ruiz pagó $40", share.getStringExtra(Intent.EXTRA_TEXT))
        // There are two overview loads: the one from start() and a reload after the payment.
        assertEquals(2, sent("GET", "pppoe").size)
    }

    @Test fun remindOpensWhatsAppAndMarksTheReminder() {
        on("POST", "pppoe/subscribers/5/reminded", """{"ok":true}""")
        login()
        on("GET", "pppoe", overview())
        on("GET", "pppoe/subscribers", "[]")
        // The second entry has no whatsapp_url, so its row offers Sin WhatsApp instead of a chat.
        on("GET", "pppoe/collect", """[$ana,{"id":6,"name":"Sin Tel","state":"cortado"}]""")
        val a = open<PppoeActivity>()
        a.tap("Por cobrar"); idle()
        a.tap("Sin WhatsApp")
        assertEquals("Agregue su teléfono con código de país en la ficha", ShadowToast.getTextOfLatestToast())
        a.tap("Recordar"); idle()
        assertEquals("https://wa.me/58414?text=hola", a.next()!!.dataString)
        // Only subscriber 5 is marked reminded; the entry with no link never is.
        assertEquals(1, sent("POST", "pppoe/subscribers/5/reminded").size)
        assertTrue(sent("POST", "pppoe/subscribers/6/reminded").isEmpty())
    }

    @Test fun plansAreCreatedEditedAndDeleted() {
        on("POST", "pppoe/plans", """{"id":7,"name":"20 Megas"}""")
        on("PUT", "pppoe/plans/4", """{"id":4,"name":"10 Megas"}""")
        on("DELETE", "pppoe/plans/6", """{"ok":true}""")
        val a = start()
        a.tap("Planes")
        a.tap("Nuevo plan"); idle()
        // An empty name is refused with a toast before any request is sent.
        pressDialog()
        assertEquals("Escriba el nombre del plan", ShadowToast.getTextOfLatestToast())
        a.type("Nombre (ej: 10 Megas; sin tildes)", "20 Megas")
        // The comma decimal 25,5 must reach the server as 25.5, and the untouched download field
        // keeps its prefilled 10M.
        a.type("Precio al mes", "25,5")
        pressDialog(); idle()
        val created = sent("POST", "pppoe/plans").single().body.readUtf8()
        assertTrue(created, created.contains("\"name\":\"20 Megas\"") && created.contains("\"price\":\"25.5\"") &&
            created.contains("\"download\":\"10M\""))
        // Tapping an existing plan opens it for editing, and saving sends a PUT for its id 4.
        a.tap("10 Megas"); idle()
        a.type("Subida", "4M")
        pressDialog(); idle()
        assertTrue(sent("PUT", "pppoe/plans/4").single().body.readUtf8().contains("\"upload\":\"4M\""))
        a.tap("Borrar"); idle()
        pressDialog(); idle()
        assertEquals(1, sent("DELETE", "pppoe/plans/6").size)
        // There are four overview loads: start() plus one after each of create, edit and delete.
        assertEquals(4, sent("GET", "pppoe").size)
    }

    @Test fun settingsAreSavedTrimmedAndBadDaysRefused() {
        on("PUT", "pppoe/settings", """{"grace_days":5,"remind_days":2}""")
        val a = start()
        a.tap("Ajustes")
        // A value of 61 grace days is refused with a toast, and nothing is sent.
        a.type("Días de gracia después de vencer", "61")
        a.tap("Guardar")
        assertEquals("Revise los días", ShadowToast.getTextOfLatestToast())
        assertTrue(sent("PUT", "pppoe/settings").isEmpty())
        a.type("Días de gracia después de vencer", "5")
        a.type("Avisar en Por cobrar desde (días antes)", "2")
        a.type("WhatsApp que ve el cortado", " +58 412 1 ")
        a.type("Mensaje de la página de aviso", "Pague aquí ")
        a.tap("Guardar"); idle()
        // The exact string fixes key order and shows the phone and the message trimmed at both
        // ends, with the inner spaces of the phone kept.
        assertEquals("""{"grace_days":5,"remind_days":2,"notice_phone":"+58 412 1","notice_text":"Pague aquí"}""",
            sent("PUT", "pppoe/settings").single().body.readUtf8())
    }

    @Test fun eachRouterIsCheckedAndGetsTheNotice() {
        on("GET", "pppoe/routers/1/check", """{"ok":true,"servers":[{"service-name":"pppoe1","interface":"ether2",
            "default-profile":"default"}]}""")
        on("POST", "pppoe/routers/1/notice", """{"ok":true,"page":true}""")
        val a = start()
        a.tap("Ajustes")
        a.tap("Revisar PPPoE"); idle()
        // The dialog line is built from service-name, interface and default-profile of the first
        // server.
        assertTrue(says("Servidor PPPoE: pppoe1 en ether2 (perfil default)"))
        pressDialog(); idle()
        a.tap("Instalar aviso"); idle()
        assertTrue(says("Los cortados verán la página con su WhatsApp"))
        assertEquals(1, sent("POST", "pppoe/routers/1/notice").size)
        // The check reply is swapped for a failure, so the same button now shows the server's
        // error text.
        on("GET", "pppoe/routers/1/check", """{"ok":false,"error":"No hay servidor PPPoE"}""")
        pressDialog(); idle()
        a.tap("Revisar PPPoE"); idle()
        assertTrue(says("No hay servidor PPPoE"))
    }

    companion object {
        /**
         * Two plans: id 4 has speeds and two subscribers, and id 6 has no speeds and none. The
         * plan test edits 4 and deletes 6.
         */
        const val PLANS = """[{"id":4,"name":"10 Megas","upload":"2M","download":"10M","price":"20","subscribers":2},
            {"id":6,"name":"Vacio","price":"5","subscribers":0}]"""
    }
}
