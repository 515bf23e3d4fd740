/*
 * Drives SettingsActivity through the AppTest harness. Each test logs in with the me account,
 * stubs the server routes it needs with on, and acts on the screen by visible label. It then
 * checks the requests recorded by sent, the session held by app, the latest toast and the next
 * started screen. Requests and results are read only after idle(), which lets queued work and
 * network replies run first.
 */
package com.obnelor.hotspot

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.RippleDrawable
import android.widget.Switch
import com.obnelor.hotspot.ui.GuideActivity
import com.obnelor.hotspot.ui.HomeActivity
import com.obnelor.hotspot.ui.LegalActivity
import com.obnelor.hotspot.ui.LoginActivity
import com.obnelor.hotspot.ui.SettingsActivity
import com.obnelor.hotspot.ui.Themes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Ajustes: account data, password, theme, print settings, alerts switch, legal, logout, deletion, update check. */
class SettingsTest : AppTest() {
    /**
     * Account JSON passed to login in every test; the same id and email come back in the PATCH and
     * password replies, so the session keeps one account throughout.
     */
    private val me = """{"id":1,"email":"a@b.co","business_name":"Mi Negocio","phone":"111"}"""

    /**
     * Jobs still queued in the system JobScheduler; the alerts and logout tests count them to see
     * whether the alert job stays or is cancelled.
     */
    private fun pendingJobs() = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs

    @Test fun accountDataIsSavedWithPatchMe() {
        login(me)
        on("PATCH", "me", """{"id":1,"email":"a@b.co","business_name":"Red Sur","phone":"222"}""")
        val s = open<SettingsActivity>()
        // The padded name checks trimming: the body below expects "Red Sur" without the spaces.
        s.type("Nombre del negocio (sale en las fichas)", " Red Sur ")
        s.type("Teléfono", "222")
        s.tap("Guardar"); idle()
        // single() fails unless exactly one PATCH reached the stub, so a double save breaks the
        // test.
        val body = sent("PATCH", "me").single().body.readUtf8()
        assertEquals("""{"business_name":"Red Sur","phone":"222"}""", body)
        assertEquals("Red Sur", app.session.account!!.businessName)
        assertEquals("Datos guardados", ShadowToast.getTextOfLatestToast())
        // The first EditText on screen is the business name, refilled from the saved account.
        assertEquals("Red Sur", s.window.decorView.all().filterIsInstance<android.widget.EditText>().first().text.toString())
    }

    @Test fun pressedRowsShowTheirRipple() {
        login(me)
        // Collects the mask layer of every background that is a RippleDrawable; at least one must
        // exist, and each must have an opacity other than PixelFormat.TRANSPARENT.
        val masks = open<SettingsActivity>().window.decorView.all()
            .mapNotNull { (it.background as? RippleDrawable)?.findDrawableByLayerId(android.R.id.mask) }
        assertTrue(masks.isNotEmpty())
        masks.forEach { assertNotEquals(PixelFormat.TRANSPARENT, it.opacity) }
    }

    @Test fun passwordChangeChecksTheNewOneThenStoresTheNewToken() {
        login(me)
        on("POST", "me/password", """{"token":"t2","account":$me}""")
        val s = open<SettingsActivity>()
        s.type("Contraseña actual", "vieja123")
        s.type("Nueva contraseña (min. 8)", "nueva1234")
        // The confirmation differs by one trailing digit, so the mismatch must be caught before
        // any request is sent.
        s.type("Repita la nueva contraseña", "nueva12345")
        s.tap("Cambiar contraseña"); idle()
        assertEquals("Las contraseñas no coinciden", ShadowToast.getTextOfLatestToast())
        assertTrue(sent("POST", "me/password").isEmpty())

        // With the confirmation corrected, the same form posts both passwords, and the reply's
        // token t2 replaces the session token.
        s.type("Repita la nueva contraseña", "nueva1234")
        s.tap("Cambiar contraseña"); idle()
        assertEquals("""{"current_password":"vieja123","new_password":"nueva1234"}""",
            sent("POST", "me/password").single().body.readUtf8())
        assertEquals("t2", app.session.token)
        assertEquals("Contraseña cambiada", ShadowToast.getTextOfLatestToast())
    }

    @Test fun themeChoiceIsKeptAndAppliedAtTheNextStart() {
        login(me)
        val s = open<SettingsActivity>()
        // Picking a theme stores its key, switches Themes at once, starts a fresh SettingsActivity
        // and finishes the current one.
        s.tap("Verde Terminal")
        assertEquals("verde", app.session.theme)
        assertEquals("verde", Themes.current.key)
        val started = shadowOf(s).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, started.component!!.className)
        assertTrue(s.isFinishing)

        Themes.apply("grafito")                 // a new process starts with the default...
        app.onCreate()                          // ...and App applies the saved theme
        assertEquals("verde", Themes.current.key)
        // The restarted screen marks the saved theme as En uso.
        assertTrue(open<SettingsActivity>().shows("En uso"))
    }

    @Test fun printSettingsAreSavedOnTheDevice() {
        login(me)
        val s = open<SettingsActivity>()
        s.tap("80 mm")
        assertEquals(80, app.session.print.paperWidth)
        s.type("Encabezado del ticket termico", "H".repeat(45))
        s.type("Pie del ticket termico", "Vuelva pronto")
        s.tap("Guardar textos"); idle()
        // 45 characters typed, 40 kept: the ticket header is capped at 40.
        assertEquals("H".repeat(40), app.session.print.header)
        assertEquals("Vuelva pronto", app.session.print.footer)
        // Print settings stay on the device: every recorded request is a GET.
        assertTrue(requests.none { it.method != "GET" })
    }

    @Test fun alertsSwitchIsStoredAndKeepsTheJobScheduled() {
        login(me)
        val s = open<SettingsActivity>()
        // The first Switch on screen is the alerts switch; it starts enabled, so one click turns
        // it off.
        s.window.decorView.all().filterIsInstance<Switch>().first().performClick()
        assertFalse(app.session.alertsEnabled)
        // Turning alerts off still leaves exactly one pending job.
        assertEquals(1, pendingJobs().size)
    }

    @Test fun legalScreenOpensTheServersPages() {
        login(me)
        val s = open<SettingsActivity>()
        s.tap("Privacidad y términos")
        val i = s.next()!!
        assertEquals(LegalActivity::class.java.name, i.component!!.className)
        val legal = open<LegalActivity>(i)
        assertTrue(legal.shows("Licencias de software"))
        legal.tap("Política de reembolsos")
        val page = legal.next()!!
        assertEquals(Intent.ACTION_VIEW, page.action)
        // The refunds link is an ACTION_VIEW on the server's /legal/reembolsos, built from the
        // stub server's URL.
        assertEquals(server.url("/legal/reembolsos").toString(), page.dataString)
        s.tap("Guía rápida")
        assertEquals(GuideActivity::class.java.name, s.next()!!.component!!.className)
    }

    @Test fun logoutCancelsAlertsAndOpensLogin() {
        login(me)
        val s = open<SettingsActivity>()
        s.tap("Cerrar sesión")
        // Confirming the logout dialog clears the session, cancels every pending job, starts
        // LoginActivity and finishes Settings.
        pressDialog(); idle()
        assertFalse(app.session.isLoggedIn)
        assertTrue(pendingJobs().isEmpty())
        assertEquals(LoginActivity::class.java.name, s.next()!!.component!!.className)
        assertTrue(s.isFinishing)
    }

    @Test fun deleteAccountAsksForThePasswordAndSendsIt() {
        login(me)
        on("DELETE", "me", """{"ok":true}""")
        val s = open<SettingsActivity>()
        s.tap("Eliminar mi cuenta"); idle()
        pressDialog(); idle()
        // The first confirmation only reveals the password step: the dialog stays open and no
        // DELETE is sent yet.
        assertTrue(dialog()!!.isShowing)
        assertTrue(sent("DELETE", "me").isEmpty())

        s.type("Escriba su contraseña para confirmar", "clave1234")
        pressDialog(); idle()
        // With the password typed, the next confirmation sends it as the only field of the DELETE
        // body.
        assertEquals("""{"password":"clave1234"}""", sent("DELETE", "me").single().body.readUtf8())
        assertFalse(app.session.isLoggedIn)
        val next = s.next()!!
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertEquals("Su cuenta fue eliminada.", next.getStringExtra(LoginActivity.EXTRA_MESSAGE))
    }

    @Test fun deleteAccountRefusedByTheServerKeepsTheSession() {
        login(me)
        // A 403 carrying a detail field: the session must survive, and the dialog must show both
        // its title and the server's detail text.
        on("DELETE", "me", """{"detail":"Contraseña incorrecta"}""", 403)
        val s = open<SettingsActivity>()
        s.tap("Eliminar mi cuenta"); idle()
        s.type("Escriba su contraseña para confirmar", "mala")
        pressDialog(); idle()
        assertTrue(app.session.isLoggedIn)
        assertTrue(dialog()!!.window!!.decorView.texts().containsAll(listOf("No se pudo eliminar", "Contraseña incorrecta")))
    }

    @Test fun updateCheckSaysWhenTheAppIsCurrent() {
        login(me)
        // Even with available set to true, the expected result is the up-to-date toast naming
        // version_name, with no dialog.
        on("GET", "app/latest", """{"available":true,"version_code":23,"version_name":"1.0.23"}""")
        val s = open<SettingsActivity>()
        s.tap("Buscar actualización"); idle()
        assertEquals(1, sent("GET", "app/latest").size)
        assertEquals("Ya tiene la última versión (1.0.23)", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog() == null)
    }
}
