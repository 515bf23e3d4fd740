/*
 * Robolectric tests for the account flows: login, registration, the hidden server switch, and the
 * app's response to 401 and 402 replies. They use the AppTest helpers: on stubs a route, sent
 * returns the recorded requests, open starts a screen, and idle lets background calls finish. UI
 * steps find views by their visible text, so changing a label breaks these tests.
 */
package com.obnelor.hotspot

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import com.obnelor.hotspot.ui.BillingActivity
import com.obnelor.hotspot.ui.HomeActivity
import com.obnelor.hotspot.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Login, register, server change, session expiry (401) and plan expiry (402). */
class AccountTest : AppTest() {
    /**
     * Canned auth reply shared by login and registration. "t1" and "Mi Negocio" are the values the
     * tests expect to end up in the session.
     */
    private val token = """{"token":"t1","account":{"id":1,"email":"a@b.co","business_name":"Mi Negocio"}}"""

    @Test fun loginSavesTheSessionAndOpensHome() {
        on("POST", "auth/login", token)
        val login = open<LoginActivity>()
        // The email is typed with surrounding spaces, and the expected request body shows it
        // trimmed. The password is sent unchanged.
        login.type("Correo", " a@b.co ")
        login.type("Contraseña", "secreto123")
        login.tap("Ingresar"); idle()
        // The body is compared as an exact string, so both field order and trimming matter.
        assertEquals("""{"email":"a@b.co","password":"secreto123"}""", sent("POST", "auth/login").single().body.readUtf8())
        assertEquals("t1", app.session.token)
        assertEquals("Mi Negocio", app.session.account!!.businessName)
        assertEquals(HomeActivity::class.java.name, login.next()!!.component!!.className)
        assertTrue(login.isFinishing)
    }

    @Test fun wrongPasswordShowsTheServersMessageWithoutBouncingAndEmptyFieldsAreRefused() {
        val login = open<LoginActivity>()
        login.type("Correo", "a@b.co")
        // With the password still empty, the form is refused on the device and no request is made.
        login.tap("Ingresar"); idle()
        assertTrue(login.shows("Escriba su correo y contraseña"))
        assertTrue(sent("POST", "auth/login").isEmpty())

        // A 401 here arrives while nobody is logged in. App.sessionExpired returns early in that
        // case, so the server's message is shown in place and Login is not restarted.
        on("POST", "auth/login", """{"detail":"Correo o contraseña incorrectos"}""", 401)
        login.type("Contraseña", "malaclave")
        login.tap("Ingresar"); idle()
        assertEquals(1, sent("POST", "auth/login").size)
        assertTrue(login.texts().toString(), login.shows("Correo o contraseña incorrectos"))
        assertFalse(login.isFinishing)
        // Checking the application's next started activity as well confirms that no app-level
        // restart happened either.
        assertNull(shadowOf(app).nextStartedActivity)     // a 401 during login does not restart Login
        assertNull(login.next())
    }

    @Test fun registerSendsTheFormOnlyWithTermsAcceptedAndOpensHome() {
        on("POST", "auth/register", token)
        val login = open<LoginActivity>()
        login.tap("Crear cuenta nueva")
        login.type("Nombre de su negocio / WISP", "Red Sur")
        login.type("Correo", "n@b.co")
        login.type("WhatsApp con código de país (opcional)", "+58 424 1")
        login.type("Contraseña (mínimo 8)", "clave1234")
        login.type("Repita la contraseña", "clave1234")
        login.tap("Crear cuenta"); idle()
        // Without the terms box ticked, the form is refused and nothing is posted.
        assertTrue(login.shows("Para crear la cuenta acepte los Términos y la Política de privacidad"))
        assertTrue(sent("POST", "auth/register").isEmpty())

        login.type("Contraseña (mínimo 8)", "clave1234")       // a failed try clears the passwords
        login.type("Repita la contraseña", "clave1234")
        login.tap("Acepto los términos y la política de privacidad")
        login.tap("Crear cuenta"); idle()
        val body = sent("POST", "auth/register").single().body.readUtf8()
        // The exact body fixes the field order and includes the optional phone and accept_terms
        // set to true.
        assertEquals("""{"business_name":"Red Sur","email":"n@b.co","password":"clave1234","phone":"+58 424 1","accept_terms":true}""", body)
        assertEquals("t1", app.session.token)
        assertEquals(HomeActivity::class.java.name, login.next()!!.component!!.className)
    }

    @Test fun termsAndPrivacyOpenTheServersLegalPages() {
        val login = open<LoginActivity>()
        login.tap("Crear cuenta nueva")
        login.tap("Ver términos")
        val base = server.url("/").toString()            // ends with "/"
        val terms = login.next()!!
        assertEquals(Intent.ACTION_VIEW, terms.action)
        // The legal pages are resolved against the configured server URL, not a fixed host.
        assertEquals(base + "legal/terminos", terms.dataString)
        login.tap("Ver privacidad")
        assertEquals(base + "legal/privacidad", login.next()!!.dataString)
    }

    @Test fun sevenLogoTapsShowTheServerFieldAndTheNextCallUsesIt() {
        // An unreachable address is set first, so only the server typed in below can answer the
        // info call.
        app.session.server = "http://127.0.0.1:1/"
        on("GET", "info", """{"brand_name":"Red Prueba"}""")
        val login = open<LoginActivity>()
        // Six taps on the logo are not enough; the seventh tap reveals the server field.
        repeat(6) { login.tap("Fichanet") }
        assertFalse(login.shows("Servidor (soporte)"))
        login.tap("Fichanet")
        assertTrue(login.shows("Servidor (soporte)"))
        login.type("Servidor (soporte)", server.url("/").toString())
        login.tap("Usar este servidor"); idle()
        assertEquals(server.url("/").toString(), app.session.server)
        // Switching servers fetches info exactly once from the new server and shows the brand name
        // from its reply.
        assertEquals(1, sent("GET", "info").size)
        assertTrue(login.shows("Red Prueba"))
        assertFalse(login.shows("Servidor (soporte)"))
    }

    @Test fun a401WhileLoggedInLogsOutCancelsAlertsAndOpensLoginWithItsMessage() {
        login()
        // After login, a 401 on the profile fetch is expected to reach App's onUnauthorized
        // handler. That handler posts sessionExpired to the main looper, which runs while the
        // screen opens.
        on("GET", "me", """{"detail":"Token vencido"}""", 401)
        open<HomeActivity>()
        val js = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        assertFalse(app.session.isLoggedIn)
        assertNull(app.session.account)
        // An empty pending-job list shows that Alerts.cancel ran as part of the forced logout.
        assertTrue(js.allPendingJobs.isEmpty())
        val next = shadowOf(app).nextStartedActivity!!
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // Login is built from the very intent that was started, so the message extra it shows is
        // the one App attached.
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        idle()
        assertTrue(login.shows("Sesión vencida, ingrese de nuevo"))
    }

    @Test fun a402ShowsThePlanPromptOncePerScreenLeadingToBillingButNotOnBilling() {
        login()
        val expired = """{"detail":"Su plan venció"}"""
        // Every endpoint Home might call answers 402, yet only one plan prompt may appear on that
        // screen.
        for (p in listOf("me", "routers", "alerts", "reports/summary", "app/latest", "billing")) on("GET", p, expired, 402)
        val home = open<HomeActivity>()
        val prompts = ShadowDialog.getShownDialogs().filter { it.window!!.decorView.texts().contains("Plan vencido") }
        assertEquals(1, prompts.size)
        assertTrue(dialog()!!.window!!.decorView.texts().contains("Su plan venció"))
        home.tap("Renovar plan"); idle()
        assertEquals(BillingActivity::class.java.name, home.next()!!.component!!.className)

        // The dialog count is taken before Billing opens. Billing also receives a 402 but must not
        // add another prompt.
        val shown = ShadowDialog.getShownDialogs().size
        open<BillingActivity>()
        assertEquals(1, sent("GET", "billing").size)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }
}
