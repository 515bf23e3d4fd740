/*
 * Checks the reports screen in two ways. The bar chart must keep a full year of daily bars inside
 * its width. The period chips request the summary with days and the device's UTC offset in
 * minutes, show totals in the account's currency, and recover from a server error. The shared
 * summary reply holds totals and three breakdowns.
 */
package com.obnelor.hotspot

import android.graphics.Canvas
import android.graphics.Paint
import com.obnelor.hotspot.ui.ReportsActivity
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

class ReportsTest : AppTest() {
    private val summary = """{"days":30,"total_quantity":1250,"total_value":"3125.5",
        "by_day":[{"key":"2030-01-01","quantity":50,"value":"100"},{"key":"2030-01-30","quantity":80,"value":"160"}],
        "by_profile":[{"key":"1 hora","quantity":200,"value":"200"},{"key":"1 día","quantity":900,"value":"2700"}],
        "by_router":[{"key":"Centro","quantity":1250,"value":"3125.5"}]}"""

    /**
     * A fixed 400dp-wide screen gives the chart a known width that the bars must fit in.
     */
    @Config(qualifiers = "w400dp-h820dp")
    @Test fun aYearOfBarsFitsTheChartsWidth() {
        login()
        val days = (1..365).joinToString(",") { """{"key":"d$it","quantity":$it,"value":"0"}""" }
        on("GET", "reports/summary", """{"days":365,"by_day":[$days]}""")
        // The chart is found by class name. Each drawRoundRect call counts as one bar, and its
        // right edge is recorded.
        val chart = open<ReportsActivity>().window.decorView.all().single { it.javaClass.simpleName == "BarsView" }
        val rights = mutableListOf<Float>()
        chart.draw(object : Canvas() {
            override fun drawRoundRect(l: Float, t: Float, r: Float, b: Float, rx: Float, ry: Float, p: Paint) { rights += r }
        })
        assertEquals(365, rights.size)
        // The last recorded right edge must lie within the chart's width, with 0.01 allowed for
        // float rounding.
        assertTrue("${rights.last()} > ${chart.width}", chart.width > 0 && rights.last() <= chart.width + 0.01f)
    }

    @Test fun periodChipsLoadTheSummaryByDayPlanAndRouter() {
        login("""{"id":1,"email":"a@b.co","business_name":"Mi Negocio","currency":"S/"}""")
        on("GET", "reports/summary", summary)
        val a = open<ReportsActivity>()
        val t = a.texts()
        // Numbers use grouping and two decimals after the account's currency symbol: total_value
        // "3125.5" is shown as S/3,125.50.
        listOf("1,250", "S/3,125.50", "Por día", "2030-01-01", "2030-01-30", "Por plan", "Por equipo", "Centro",
            "1,250 · S/3,125.50").forEach { assertTrue(it, it in t) }
        // plans sorted by quantity, most sold first
        assertTrue(t.indexOf("900 · S/2,700") < t.indexOf("200 · S/200"))
        val first = sent("GET", "reports/summary").single().requestUrl!!
        assertEquals("30", first.queryParameter("days"))
        // tz is the current zone offset in minutes, for example -18000000 ms (UTC-5) / 60000 =
        // -300.
        assertEquals((TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString(),
            first.queryParameter("tz"))

        // A 500 reply shows its detail text and hides the breakdowns. The third request then
        // succeeds and brings them back.
        on("GET", "reports/summary", """{"detail":"Falla del servidor"}""", 500)
        a.tap("7 días"); idle()
        assertEquals("7", sent("GET", "reports/summary")[1].requestUrl!!.queryParameter("days"))
        assertTrue(a.shows("Falla del servidor"))
        assertFalse(a.shows("Por equipo"))
        on("GET", "reports/summary", summary)
        a.tap("7 días"); idle()          // tapping the chosen period reloads it
        assertEquals(3, sent("GET", "reports/summary").size)
        assertTrue(a.shows("Por equipo"))
        assertFalse(a.shows("Falla del servidor"))
    }
}
