/*
 * Checks GenerateActivity, which creates a batch of vouchers either on a router or, with the
 * radius extra, through the radius endpoints. Each test sets up the router or radius replies and
 * opens the screen logged in. It then changes the form by tapping and typing, and compares the
 * JSON posted for the batch and the texts shown afterwards. ticketTexts() reads the ticket preview
 * by drawing it onto a recording canvas, because its texts are painted rather than held in views.
 */
package com.obnelor.hotspot

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.obnelor.hotspot.ui.GenerateActivity
import com.obnelor.hotspot.ui.TicketPreview
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GenerateTest : AppTest() {
    /**
     * vouchers_month 20 of vouchers_limit 500 is what the screen turns into "le quedan 480."
     */
    private val router = """{"id":1,"name":"Casa","vpn_type":"wireguard","tunnel_ip":"10.9.0.2","status":"online",
        "hotspot_dns":"wifi.net","vouchers_month":20,"vouchers_limit":500}"""
    /**
     * Only the second plan has is_obnelor and a price.
     */
    private val plans = """[{"name":"default"},
        {"name":"1 Dia","is_obnelor":true,"price":"1.50","validity":86400,"rate_limit":"2M/5M"}]"""
    /**
     * Three vouchers at 1.50 each give the "Valor del lote: $4.50" that the first test expects.
     */
    private val batch = """{"id":9,"code":"L0901","router_id":1,"profile":"1 Dia","quantity":3,"price":"1.50",
        "vouchers":[{"u":"ABkm","p":"x7q2"},{"u":"ABpt","p":"r4s8"},{"u":"ABzz","p":"h3h3"}]}"""

    private fun generate(vararg extras: Pair<String, Any>): GenerateActivity {
        login()
        val i = Intent(app, GenerateActivity::class.java)
        // Int values go in as int extras and anything else is cast to Boolean, so a value of any
        // other type throws ClassCastException.
        extras.forEach { (k, v) -> if (v is Int) i.putExtra(k, v) else i.putExtra(k, v as Boolean) }
        return open(i)
    }

    /** The texts the ticket preview draws. */
    private fun Activity.ticketTexts(): List<String> {
        // Searches depth first and returns the first TicketPreview under the given view, or null.
        fun find(v: View): TicketPreview? = v as? TicketPreview
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val out = mutableListOf<String>()
        // Only the drawText(String, Float, Float, Paint) overload is recorded; text drawn through
        // the other overloads is not collected. The bitmap only gives the canvas a size.
        val canvas = object : Canvas(Bitmap.createBitmap(700, 800, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { out += text }
        }
        // Throws if no TicketPreview is on screen.
        find(window.decorView)!!.draw(canvas)
        return out
    }

    @Test fun generatesABatchOnTheRouterWithTheChosenFormatAndShowsItsCodes() {
        on("GET", "routers/1", router)
        on("GET", "routers/1/profiles", plans)
        on("POST", "routers/1/vouchers", batch)
        val a = generate("router_id" to 1)
        assertTrue(a.texts().toString(), a.shows("le quedan 480."))
        assertTrue(a.shows("$1.50"))
        assertTrue(a.ticketTexts().contains("Ficha"))

        a.tap("Letras")
        // The dash is dropped: the posted prefix is "AB".
        a.type("Prefijo (opcional)", "A-B")
        a.flip("Usuario igual a contraseña")
        a.tap("50")
        val ticket = a.ticketTexts()
        assertTrue(ticket.toString(), ticket.containsAll(listOf("Usuario", "Clave", "Plan  1 Dia · $1.50")))
        // With the same-password switch off, exactly two drawn texts must be AB followed by four
        // lowercase letters, six characters in all, matching "length":6.
        assertTrue(ticket.toString(), ticket.count { Regex("AB[a-z]{4}").matches(it) } == 2)
        assertTrue(a.shows("50 fichas"))
        // 50 vouchers at 1.50 give $75.
        assertTrue(a.shows("$75 en total"))

        a.tap("Generar")
        idle()
        val body = sent("POST", "routers/1/vouchers").single().body.readUtf8()
        // charset comes from the Letras tap and quantity from the 50 chip; password_length is sent
        // here with same_password false, while the radius body, with same_password true, has no
        // such field.
        assertEquals(json("""{"profile":"1 Dia","quantity":50,"length":6,"charset":"letras","prefix":"AB",
            "same_password":false,"password_length":6}"""), json(body))
        assertTrue(a.texts().toString(), a.shows("Lote L0901 creado"))
        assertTrue(a.shows("3 fichas del plan 1 Dia ya están en el MikroTik."))
        assertTrue(a.shows("Valor del lote: $4.50"))
        assertTrue(a.shows("ABkm  ABpt  ABzz"))
        assertTrue(a.shows("Imprimir o compartir"))
    }

    @Test fun radiusModeListsTheCentralPlansAndGeneratesOnTheCentral() {
        on("GET", "radius", """{"enabled":true,"hotspot_dns":"red.wifi","vouchers_month":10,"vouchers_limit":100}""")
        on("GET", "radius/plans", """[{"name":"Semana","price":"5","validity":604800,"upload":"1M","download":"4M",
            "shared_users":2,"obnelor":true}]""")
        on("POST", "radius/vouchers", batch.replace("1 Dia", "Semana"))
        val a = generate("radius" to true)
        // Upload 1M and download 4M are joined as "1M/4M", and shared_users 2 becomes "2 disp.".
        assertTrue(a.texts().toString(), a.shows("1M/4M · 2 disp."))
        assertTrue(a.shows("$5"))
        // 10 used of a limit of 100 leaves 90.
        assertTrue(a.shows("le quedan 90."))
        assertFalse(a.shows("Primero cree un plan"))

        a.tap("Generar")
        idle()
        // With no form changes the defaults are 20 vouchers of numbers with no prefix, and the
        // plan goes under "plan" rather than "profile".
        assertEquals(json("""{"plan":"Semana","quantity":20,"length":6,"charset":"numeros","prefix":"",
            "same_password":true}"""), json(sent("POST", "radius/vouchers").single().body.readUtf8()))
        assertTrue(a.shows("3 fichas del plan Semana ya están en el User Manager del MikroTik central"))
        // In radius mode no router is fetched, not even router 0.
        assertTrue(sent("GET", "routers/0").isEmpty())
    }

    @Test fun quantityDialogKeepsItsBoundsAndADoubleTapCreatesOneBatch() {
        on("GET", "routers/1", router)
        on("GET", "routers/1/profiles", plans)
        on("POST", "routers/1/vouchers", batch)
        val a = generate("router_id" to 1)
        a.tap("20")
        idle()
        // 600 is above the 500 in the hint, so the dialog stays open; 7 is then accepted and
        // closes it.
        a.type("Entre 1 y 500", "600")
        pressDialog()
        idle()
        assertTrue(dialog()!!.isShowing)
        a.type("Entre 1 y 500", "7")
        pressDialog()
        idle()
        assertTrue(dialog() == null)
        assertTrue(a.shows("7 fichas"))

        a.tap("Generar")
        // Only the main looper is drained between the two taps, not the full idle() used
        // elsewhere; still only one batch may be posted.
        shadowOf(Looper.getMainLooper()).idle()
        a.tap("Generar")
        idle()
        assertEquals(1, sent("POST", "routers/1/vouchers").size)
    }

    @Test fun aServerRefusalShowsItsReasonAndKeepsTheForm() {
        // vouchers_month equals the limit, so none are left.
        on("GET", "routers/1", router.replace("\"vouchers_month\":20", "\"vouchers_month\":500"))
        on("GET", "routers/1/profiles", """[{"name":"default","rate_limit":"1M/1M"}]""")
        // A 403 whose detail text must be shown while the Generar button stays on screen.
        on("POST", "routers/1/vouchers", """{"detail":"Límite de fichas del mes alcanzado"}""", 403)
        val a = generate("router_id" to 1)
        assertTrue(a.shows("no le quedan"))
        assertTrue(a.shows("Primero cree un plan en la pestaña Planes"))
        // The only profile has no is_obnelor, which brings up these warnings.
        assertTrue(a.shows("Perfil sin borrado automático"))
        assertTrue(a.shows("Este perfil no es de FichaNet"))

        a.tap("Generar")
        idle()
        // The only profile, default, is still the one posted.
        assertEquals("default", json(sent("POST", "routers/1/vouchers").single().body.readUtf8())
            .jsonObject["profile"]!!.jsonPrimitive.content)
        assertTrue(a.texts().toString(), a.shows("Límite de fichas del mes alcanzado"))
        assertTrue(a.shows("Generar"))
    }
}
