/*
 * Checks that the voucher design screen writes each choice straight into the session's print
 * settings and that the batches screen reads them back when printing. The recursive switches
 * helper finds the single QR toggle on either screen.
 */
package com.obnelor.hotspot

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import com.obnelor.hotspot.data.PrintSettings
import com.obnelor.hotspot.ui.BatchesActivity
import com.obnelor.hotspot.ui.VoucherDesignActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VoucherDesignTest : AppTest() {
    private fun View.switches(): List<Switch> = if (this is Switch) listOf(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).switches() } } ?: emptyList()

    @Test fun choicesAreSavedAndTheNextPrintUsesThem() {
        login()
        val a = open<VoucherDesignActivity>()
        assertTrue(a.texts().toString(), a.shows("4 por fila · con QR"))
        assertTrue(a.shows("Elegido: Azul."))

        a.tap("Ticket")
        a.tap("Color Verde")
        a.tap("5 (pequeñas)")
        a.window.decorView.switches().single().toggle()
        // There is no save step: every tap and the toggle are already reflected in the session.
        assertEquals(PrintSettings(design = "ticket", color = "verde", cardsPerRow = 5, includeQr = false), app.session.print)
        assertTrue(a.texts().toString(), a.shows("5 por fila"))
        assertFalse(a.shows("con QR"))
        assertTrue(a.shows("Elegido: Verde."))
        val cards = ArrayList<View>()
        // Two sample cards are found by a content description that names the chosen design.
        a.window.decorView.findViewsWithText(cards, "Ficha de ejemplo con el diseño Ticket", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        assertEquals(2, cards.size)

        on("GET", "routers/1/batches", """[{"id":7,"code":"L0007","router_id":1,"profile":"1 Dia","quantity":1}]""")
        on("GET", "routers/1/batches/7", """{"id":7,"code":"L0007","router_id":1,"profile":"1 Dia","quantity":1}""")
        val b = open<BatchesActivity>(Intent(app, BatchesActivity::class.java).putExtra("router_id", 1))
        b.tap("1 Dia")
        idle()
        assertTrue(b.texts().toString(), b.shows("Hoja: Ticket · Verde"))
        // The batch print sheet shows the saved design and color, and its QR switch starts off
        // because includeQr was turned off.
        assertFalse(b.window.decorView.switches().single().isChecked)
        b.tap("Cambiar diseño")
        assertEquals(VoucherDesignActivity::class.java.name, b.next()!!.component!!.className)
    }
}
