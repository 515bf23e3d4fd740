/*
 * Checks HomeActivity: the router list with its status lines, the alerts of the last 24 hours,
 * today's report totals, and the rows that open RouterActivity or DiscoverActivity. Times in the
 * replies are built with utc() relative to now, so the relative labels they turn into hold
 * whenever the tests run. The last test checks RouterThumb through a canvas that records its
 * saveLayerAlpha calls.
 */
package com.obnelor.hotspot

import android.graphics.Canvas
import android.graphics.RectF
import com.obnelor.hotspot.ui.C
import com.obnelor.hotspot.ui.DiscoverActivity
import com.obnelor.hotspot.ui.HomeActivity
import com.obnelor.hotspot.ui.RouterActivity
import com.obnelor.hotspot.ui.RouterThumb
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeTest : AppTest() {
    /**
     * An ISO date-time in UTC with no zone suffix and whole seconds; utc(3) is three hours before
     * now.
     */
    private fun utc(hoursAgo: Long) = LocalDateTime.now(ZoneOffset.UTC).minusHours(hoursAgo).withNano(0).toString()

    @Test fun homeListsRoutersWithStatusReportAndAlertsAndARowOpensItsRouter() {
        login()
        on("GET", "routers", """[
            {"id":4,"name":"Torre Centro","vpn_type":"wireguard","tunnel_ip":"10.8.0.4","status":"online","last_seen_at":"${utc(0)}","board_name":"hAP ac2 (arm)","ros_version":"7.15.3 (stable)"},
            {"id":5,"name":"Local Plaza","vpn_type":"sstp","tunnel_ip":"10.8.0.5","status":"offline","last_seen_at":"${utc(3)}"},
            {"id":6,"name":"Nuevo","vpn_type":"openvpn","tunnel_ip":"","status":"pending"}]""")
        on("GET", "alerts", """[{"id":9,"router_id":5,"router_name":"Local Plaza","kind":"down","last_seen_at":"${utc(3)}","created_at":"${utc(2)}"}]""")
        on("GET", "reports/summary", """{"days":7,"by_day":[{"key":"${LocalDate.now()}","quantity":3,"value":"15.00"}]}""")
        val home = open<HomeActivity>()
        // One of three routers is online. The board name loses " (arm)" and 7.15.3 becomes v7.15.
        // A last_seen_at of now reads "hace un momento" and three hours ago reads "hace 3 h". The
        // pending router asks for its connection. The 15.00 for today shows as $15 with 3 fichas.
        listOf("1 de 3 en línea", "hAP ac2 · v7.15 · WireGuard", "En línea · hace un momento", "Sin conexión · hace 3 h",
            "Falta instalar la conexión", "Avisos de hoy", "Local Plaza se cayó", "Generadas hoy", "$15", "3 fichas")
            .forEach { assertTrue("$it in ${home.texts()}", home.shows(it)) }
        val asked = sent("GET", "alerts").single().requestUrl!!
        // Alerts are asked for with after=0 and limit=5, and the summary for 7 days.
        assertEquals("0" to "5", asked.queryParameter("after") to asked.queryParameter("limit"))
        assertEquals("7", sent("GET", "reports/summary").single().requestUrl!!.queryParameter("days"))
        home.tap("Torre Centro")
        val next = home.next()!!
        assertEquals(RouterActivity::class.java.name, next.component!!.className)
        assertEquals(4, next.getIntExtra("router_id", 0))
    }

    @Test fun onlyAlertsOfTheLast24HoursShowNewestFirstAndOpenTheirRouterAndNoRoutersOffersDiscover() {
        login()
        on("GET", "routers", "[]")
        // The alerts are 30, 5 and 1 hours old, so only the last two fall within 24 hours.
        on("GET", "alerts", """[{"id":1,"router_id":2,"router_name":"Viejo","created_at":"${utc(30)}"},
            {"id":2,"router_id":2,"router_name":"Primero","created_at":"${utc(5)}"},
            {"id":3,"router_id":3,"router_name":"Segundo","kind":"up","created_at":"${utc(1)}"}]""")
        val home = open<HomeActivity>()
        val t = home.texts()
        assertFalse(home.shows("Viejo"))
        // Newest first: the 1-hour alert comes before the 5-hour one. Kind "up" reads "volvió",
        // and an alert with no kind reads "se cayó".
        assertTrue(t.toString(), t.indexOf("Segundo volvió") in 0 until t.indexOf("Primero se cayó"))
        home.tap("Segundo volvió")
        assertEquals(3, home.next()!!.getIntExtra("router_id", 0))
        // An empty router list offers the first-router prompt.
        assertTrue(home.shows("Conecte su primer MikroTik"))
        home.tap("Agregar equipo MikroTik")
        assertEquals(DiscoverActivity::class.java.name, home.next()!!.component!!.className)
    }

    @Test fun aFailedRouterLoadShowsTheServersMessageAndRetryLoadsThem() {
        login()
        on("GET", "routers", """{"detail":"Base de datos ocupada"}""", 503)
        val home = open<HomeActivity>()
        assertTrue(home.shows("Base de datos ocupada"))
        // The reply is replaced before Reintentar, so the second request gets the list.
        on("GET", "routers", """[{"id":4,"name":"Torre","vpn_type":"sstp","tunnel_ip":"","status":"online"}]""")
        home.tap("Reintentar"); idle()
        assertFalse(home.shows("Base de datos ocupada"))
        assertTrue(home.shows("Torre"))
    }

    @Test fun anOfflineRoutersThumbIsDrawnThroughAHalfAlphaLayer() {
        fun layers(dim: Boolean) = mutableListOf<Int>().also { seen ->
            RouterThumb(app, C.bad, dim).draw(object : Canvas() {
                // Records the alpha and returns save(), so the matching restore still has a saved
                // state to pop.
                override fun saveLayerAlpha(bounds: RectF?, alpha: Int): Int { seen += alpha; return save() }
            })
        }
        // With dim true the thumb draws through exactly one layer at alpha 150; with dim false it
        // opens none.
        assertEquals(listOf(150), layers(true))
        assertEquals(emptyList<Int>(), layers(false))
    }
}
