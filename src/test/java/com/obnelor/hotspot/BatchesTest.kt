/*
 * Exercises BatchesActivity opened for router 1, where the "radius" extra picks between the
 * router's batch endpoints and the central RADIUS ones. One list fixture and one detail fixture
 * for batch 7 are shared. The tests cover the list, opening and sharing a batch, the RADIUS path,
 * and a failed load followed by a retry.
 */
package com.obnelor.hotspot

import android.content.Intent
import com.obnelor.hotspot.ui.BatchesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BatchesTest : AppTest() {
    private val list = """[{"id":7,"code":"L0007","router_id":1,"profile":"1 Dia","quantity":2,"price":"1.50",
        "created_at":"2025-03-01T14:00:00Z"},{"id":8,"code":"L0008","router_id":1,"profile":"Semana","quantity":5}]"""
    /**
     * Voucher k7m2 has the same user and password and is shown once. h4tq and r9a3 differ and show
     * as "user / password".
     */
    private val one = """{"id":7,"code":"L0007","router_id":1,"profile":"1 Dia","quantity":2,"price":"1.50",
        "vouchers":[{"u":"k7m2","p":"k7m2"},{"u":"h4tq","p":"r9a3"}]}"""

    private fun batches(radius: Boolean = false): BatchesActivity {
        login()
        return open(Intent(app, BatchesActivity::class.java).putExtra("router_id", 1).putExtra("radius", radius))
    }

    @Test fun listsTheRoutersBatchesOpensOneAndReprintsIt() {
        on("GET", "routers/1", """{"id":1,"name":"Casa","vpn_type":"wireguard","tunnel_ip":"","status":"online"}""")
        on("GET", "routers/1/batches", list)
        on("GET", "routers/1/batches/7", one)
        val a = batches()
        assertEquals("200", sent("GET", "routers/1/batches").single().requestUrl!!.queryParameter("limit"))
        assertTrue(a.texts().toString(), a.shows("Casa"))
        assertTrue(a.shows("2 fichas"))
        assertTrue(a.shows("Lote L0007"))
        assertTrue(a.shows("$1.50 c/u"))
        assertFalse(a.shows("$0 c/u"))

        // Only batch 7 has a detail route, so tapping batch 8 gets the dispatcher's 404 and no
        // detail opens.
        a.tap("Semana")
        idle()
        assertFalse(a.shows("Imprimir o compartir"))
        a.tap("1 Dia")
        idle()
        assertTrue(a.texts().toString(), a.shows("k7m2\nh4tq / r9a3"))
        assertTrue(a.shows("Imprimir o compartir"))
        a.tap("Texto")
        // The share is a chooser whose EXTRA_INTENT holds the plain-text intent.
        val text = a.next()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("k7m2\nUsuario h4tq  Clave r9a3\n"))

        // Back from a batch returns to the list instead of finishing the screen.
        a.onBackPressed()
        assertTrue(a.shows("Lote L0008"))
        assertFalse(a.isFinishing)
    }

    @Test fun radiusBatchesComeFromTheCentral() {
        on("GET", "radius/batches", list)
        on("GET", "radius/batches/7", one)
        val a = batches(radius = true)
        assertTrue(a.shows("RADIUS central"))
        a.tap("1 Dia")
        idle()
        assertTrue(a.shows("del RADIUS central."))
        assertTrue(a.shows("h4tq / r9a3"))
        // The exact path list proves that nothing under routers/1 was requested.
        assertEquals(listOf("/api/v1/radius/batches", "/api/v1/radius/batches/7"), requests.map { it.requestUrl!!.encodedPath })
    }

    @Test fun aFailedLoadShowsTheErrorAndRetryLoadsTheList() {
        on("GET", "routers/1/batches", """{"detail":"Router fuera de línea"}""", 502)
        val a = batches()
        assertTrue(a.texts().toString(), a.shows("Router fuera de línea"))
        // on() replaces the route for the same key, so the retry gets an empty list.
        on("GET", "routers/1/batches", "[]")
        a.tap("Reintentar")
        idle()
        assertFalse(a.shows("Router fuera de línea"))
        assertTrue(a.shows("Aún no genero fichas en este equipo."))
    }
}
