/*
 * Covers the first start without a session: HomeActivity finishes and hands over to LoginActivity.
 * LoginActivity fetches info once and shows the brand name and the trial days from it.
 */
package com.obnelor.hotspot

import com.obnelor.hotspot.ui.HomeActivity
import com.obnelor.hotspot.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : AppTest() {
    @Test fun withoutSessionHomeOpensLoginWithTheServersBrandAndTrial() {
        on("GET", "info", """{"brand_name":"Red Prueba","trial_days":9}""")
        val home = open<HomeActivity>()
        val next = home.next()!!
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(home.isFinishing)
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        idle()
        // The screen's texts serve as the failure message, so a miss prints what was shown.
        assertTrue(login.texts().toString(), login.shows("Red Prueba"))
        assertTrue(login.shows("Crear cuenta nueva (9 días de prueba)"))
        assertEquals(1, sent("GET", "info").size)
    }
}
