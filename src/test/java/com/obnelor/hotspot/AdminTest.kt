/*
 * Robolectric tests for the superadmin screens. AdminActivity covers stats, reminders, and the
 * account list with search and filters. AdminAccountActivity covers account detail, plan, expiry,
 * limits, notes, password, sessions, status, balance and deletion. PaymentsActivity covers status
 * filters, approval and rejection. Request bodies are parsed as JSON and read field by field.
 * Dialog confirmations go through press, and the number of reloads after each action is checked
 * through sent.
 */
package com.obnelor.hotspot

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import com.obnelor.hotspot.ui.AdminAccountActivity
import com.obnelor.hotspot.ui.AdminActivity
import com.obnelor.hotspot.ui.PaymentsActivity
import com.obnelor.hotspot.util.Fmt
import kotlinx.serialization.json.Json
import okhttp3.mockwebserver.MockResponse
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

class AdminTest : AppTest() {
    /**
     * Signed-in account with the superadmin role, also listed among the accounts.
     */
    private val admin = """{"id":1,"email":"admin@x","business_name":"Admin","role":"superadmin"}"""
    /**
     * Account 7, with a phone, an expiry, payments and a balance. It is reused as the PATCH reply
     * and, with its closing brace dropped, inside the detail reply.
     */
    private val sur = """{"id":7,"email":"sur@x","business_name":"WiFi Sur","phone":"+58 424 5556677",
        "plan_expires_at":"2030-01-15T12:00:00Z","days_left":20,"paid_usd":"30","balance_usd":"12.5","max_routers":2,"max_pools":1}"""

    /**
     * Parses every recorded body for the route as a JSON object, in the order the requests were
     * sent.
     */
    private fun bodies(method: String, path: String) =
        sent(method, path).map { Json.parseToJsonElement(it.body.readUtf8()).jsonObject }

    private fun adminScreen(): AdminActivity {
        login(admin)
        // These figures drive the screen's text: monthly income 120, plans emprendedor 2 and pro
        // 1, and routers 4 online and 1 offline.
        on("GET", "admin/stats", """{"accounts_active":3,"accounts_trial":1,"monthly_income_usd":"120",
            "accounts_by_plan":{"emprendedor":2,"pro":1},"routers_by_status":{"online":4,"offline":1},"payments_pending":2}""")
        // Reminder 7 comes with a ready WhatsApp link. Reminder 8 has no link and only the phone
        // "0424", which forces the app to ask for a number.
        on("GET", "admin/reminders", """[{"id":7,"business_name":"WiFi Sur","days_left":2,"monthly_usd":"10",
            "phone_ok":true,"whatsapp_url":"https://wa.me/584245556677?text=Vence"},
            {"id":8,"business_name":"Red Norte","phone":"0424","days_left":1,"message":"Hola Red Norte"}]""")
        // Red Norte has subscription_active false, which makes it the one account counted under
        // "Vencidas 1".
        on("GET", "admin/accounts", """[$admin,$sur,{"id":8,"email":"norte@x","business_name":"Red Norte",
            "subscription_active":false,"paid_usd":"10"}]""")
        for (id in 7..8) on("POST", "admin/reminders/$id/sent", """{"ok":true}""")
        return open<AdminActivity>()
    }

    @Test fun adminListsStatsAndAccountsSearchesFiltersAndOpensOne() {
        val a = adminScreen()
        listOf("$120", "Ingreso al mes", "Pagos por aprobar", "Vence en 2 días · $10 USD/mes", "Todas 3", "Vencidas 1")
            .forEach { assertTrue(it, a.shows(it)) }
        // Plan keys appear capitalized, so emprendedor shows as Emprendedor.
        assertTrue(a.shows("Pagando por plan: Emprendedor 2 · Pro 1\nMikroTik: 4 en línea · 1 sin conexión"))
        // The first load sends no query parameters at all.
        assertTrue(sent("GET", "admin/accounts").single().requestUrl!!.queryParameterNames.isEmpty())

        a.tap("Vencidas 1")
        assertTrue(a.shows("norte@x")); assertFalse(a.shows("sur@x"))
        a.tap("Todas 3")
        (a.window.decorView.all().first { it is EditText && it.hint == "Buscar por nombre o correo" } as EditText).setText(" sur ")
        a.tap("Buscar"); idle()
        // Index 1 is the search request, coming after the initial load at index 0.
        assertEquals("sur", sent("GET", "admin/accounts")[1].requestUrl!!.queryParameter("search"))

        a.tap("sur@x")
        val next = a.next()!!
        assertEquals(AdminAccountActivity::class.java.name, next.component!!.className)
        assertEquals(7, next.getIntExtra(AdminAccountActivity.EXTRA_ID, 0))
    }

    @Test fun aNewerSearchCancelsTheRunningOneAndLeavesNoProgressStrip() {
        val a = adminScreen()
        // The route is replaced with a reply delayed by one second, so this first search is still
        // in flight when the next one starts.
        routes["GET /api/v1/admin/accounts"] = { MockResponse().setBody("[$admin]").setBodyDelay(1, TimeUnit.SECONDS) }
        a.type("Buscar por nombre o correo", "admin"); a.tap("Buscar")
        // Only the main looper runs here: idle() would wait for the slow reply.
        shadowOf(Looper.getMainLooper()).idle()
        // Waits up to 500 × 10 ms = 5 s until the slow request has reached the server, which makes
        // two account requests counting the initial load.
        repeat(500) { if (sent("GET", "admin/accounts").size < 2) Thread.sleep(10) }
        on("GET", "admin/accounts", "[$sur]")
        // The second search must cancel the first. Only its result is shown, and the screen is no
        // longer busy afterwards.
        a.type("Buscar por nombre o correo", "sur"); a.tap("Buscar"); idle()
        assertTrue(a.shows("sur@x")); assertFalse(a.shows("admin@x"))
        assertFalse(a.isBusy)
    }

    @Test fun aReminderOpensWhatsAppAndIsMarkedSentAskingANumberWhenItHasNone() {
        val a = adminScreen()
        a.tap("WiFi Sur"); idle()
        assertEquals("https://wa.me/584245556677?text=Vence", a.next()!!.dataString)
        assertEquals(1, sent("POST", "admin/reminders/7/sent").size)
        // Marking the reminder as sent also reloads the account list, which gives a second fetch.
        assertEquals(2, sent("GET", "admin/accounts").size)

        on("PATCH", "admin/accounts/8", """{"id":8,"email":"norte@x","business_name":"Red Norte"}""")
        a.tap("Red Norte"); idle()
        // A number without the leading + is refused with a toast, and nothing is saved.
        a.type("Número con código de país", "0424 1234567"); a.press()
        assertEquals("Escriba el número con + y código de país, ej. +58 424 1234567", toast())
        a.type("Número con código de país", "+58 424 1234567"); a.press()
        assertEquals("+58 424 1234567", bodies("PATCH", "admin/accounts/8").single().s("phone"))
        // The phone is first saved with a PATCH. The link then keeps only the digits and
        // URL-encodes the message, so "+58 424 1234567" becomes 584241234567 and "Hola Red Norte"
        // becomes Hola%20Red%20Norte.
        assertEquals("https://wa.me/584241234567?text=Hola%20Red%20Norte", a.next()!!.dataString)
        assertEquals(1, sent("POST", "admin/reminders/8/sent").size)
    }

    private fun account(status: String = "active"): AdminAccountActivity {
        login(admin)
        detail(status)
        on("GET", "admin/billing", """{"plans":[{"key":"emprendedor","name":"Emprendedor"},{"key":"pro","name":"Pro"}]}""")
        on("PATCH", "admin/accounts/7", sur)
        return open<AdminAccountActivity>(Intent(app, AdminAccountActivity::class.java).putExtra(AdminAccountActivity.EXTRA_ID, 7))
    }

    /**
     * sur.dropLast(1) removes the closing brace, so "status" is added inside the account object
     * before the other lists follow.
     */
    private fun detail(status: String) = on("GET", "admin/accounts/7/detail", """{"account":${sur.dropLast(1)},"status":"$status"},
        "reminded_at":"2029-12-01T10:00:00Z","stats":{"vouchers_month":40},
        "routers":[{"id":1,"name":"Centro","status":"online","ros_version":"7.15","vpn_type":"wireguard","tunnel_ip":"10.8.0.2"}],
        "batches":[{"id":1,"router_name":"Centro","profile":"1 hora","quantity":20,"price":"1"}],
        "payments":[{"id":3,"amount_usd":"30","status":"approved","method":"Binance"}],
        "moves":[{"id":1,"kind":"topup","amount_usd":"20","balance_usd":"20"}],
        "remote_clients":[{"id":1,"name":"Laptop","kind":"wireguard","tunnel_ip":"10.9.0.2"}],
        "pools":[{"id":1,"name":"LAN","real_net":"192.168.88.0/24","virtual_net":"10.50.0.0/24","status":"active"}],
        "events":[{"router_name":"Centro","kind":"down"}],"activity":[{"action":"login","ip":"1.2.3.4"}]}""")

    @Test fun accountDetailShowsEverythingAndWritesByWhatsApp() {
        val a = account()
        assertEquals(1, sent("GET", "admin/billing").size)
        // Each expected text comes from the fixture: topup shows as "Recarga", login as "Entró a
        // la app", and the down event as "Centro se cayó". "Pro" is an option taken from the
        // billing plans.
        listOf("Plan Emprendedor", "Último recordatorio", Fmt.dateTime("2029-12-01T10:00:00Z"), "MikroTik (1)",
            "RouterOS 7.15", "WireGuard · 10.8.0.2", "20 fichas · 1 hora", "$30 USD", "Aprobado", "Recarga", "Laptop",
            "LAN", "Centro se cayó", "Entró a la app", "Pro").forEach { assertTrue(it, a.shows(it)) }
        a.tap("Escribirle por WhatsApp")
        // The greeting is URL-encoded, with the comma sent as %2C.
        assertEquals("https://wa.me/584245556677?text=Hola%20WiFi%20Sur%2C%20le%20escribe%20ObneLor.", a.next()!!.dataString)
    }

    @Test fun changesTierExtendsAndSetsOrClearsTheExpiry() {
        val a = account()
        // Each action needs a confirming press and sends one PATCH, so four bodies are recorded in
        // order.
        a.tap("Pro"); a.press()
        a.tap("+1 mes"); a.press()
        a.tap("Poner una fecha de vencimiento")
        (dialog() as DatePickerDialog).updateDate(2031, 0, 31); a.press()
        assertTrue(dialog()!!.window!!.decorView.texts().contains("Vence el 31/01/2031"))
        a.press()
        a.tap("Quitar el vencimiento"); a.press()
        val b = bodies("PATCH", "admin/accounts/7")
        assertEquals("pro", b[0].s("plan_tier"))
        // "+1 mes" sends 30 extra days and sets the status to active.
        assertEquals(listOf("30", "active"), listOf(b[1].s("extend_days"), b[1].s("status")))
        // The picked date is sent as the end of that day.
        assertTrue(b[2].s("plan_expires_at")!!.startsWith("2031-01-31T23:59"))
        assertEquals("true", b[3].s("clear_expiration"))
        assertEquals("Ahora la cuenta no vence", toast())
        // Five detail fetches: the initial one plus one after each of the four changes.
        assertEquals(5, sent("GET", "admin/accounts/7/detail").size)
    }

    @Test fun setsLimitsNotesAndANewPassword() {
        val a = account()
        a.tap("Cambiar límites (equipos, redes, acceso remoto)"); idle()
        // 101 private networks are refused with a toast, and nothing is sent until the numbers are
        // valid.
        a.type("Máximo de MikroTik", "3"); a.type("Redes privadas", "101"); a.press()
        assertEquals("Revise los números", toast())
        a.type("Redes privadas", "2"); a.flip("Acceso remoto por VPN"); a.press()
        a.type("Notas (solo las ve usted)", "Paga en efectivo"); a.tap("Guardar notas"); idle()
        a.tap("Cambiar su contraseña"); idle()
        a.type("Nueva contraseña (mínimo 8)", "corta"); a.press()
        assertEquals("La contraseña debe tener al menos 8 caracteres", toast())
        a.type("Nueva contraseña (mínimo 8)", "clave-nueva-1"); a.press()
        val b = bodies("PATCH", "admin/accounts/7")
        // The limits PATCH carries remote_access true, set by the switch, and leaves pppoe_blocks
        // out.
        assertEquals(listOf("3", "2", "true", null), listOf("max_routers", "max_pools", "remote_access", "pppoe_blocks").map { b[0].s(it) })
        assertEquals("Paga en efectivo", b[1].s("notes"))
        assertEquals("clave-nueva-1", b[2].s("new_password"))
        // Exactly three PATCHes: the refused attempts sent nothing.
        assertEquals(3, b.size)
    }

    @Test fun closesSessionsSuspendsAndReactivates() {
        val a = account()
        a.tap("Cerrar sus sesiones en todos los teléfonos"); a.press()
        // The detail route is restubbed as suspended, so the reload after suspending offers
        // "Reactivar cuenta".
        detail("suspended")
        a.tap("Suspender cuenta"); a.press()
        // Reactivating needs no confirmation, so only idle runs here.
        a.tap("Reactivar cuenta"); idle()
        val b = bodies("PATCH", "admin/accounts/7")
        assertEquals("true", b[0].s("logout_all"))
        assertEquals(listOf("suspended", "active"), b.drop(1).map { it.s("status") })
        assertEquals("Cuenta reactivada", toast())
    }

    @Test fun adjustsTheBalanceAndDeletesTheAccount() {
        val a = account()
        on("POST", "admin/accounts/7/balance", sur.replace("12.5", "10"))
        on("DELETE", "admin/accounts/7", """{"ok":true}""")
        a.tap("Sumar o restar"); idle()
        // "2,505" has three decimals and is refused. "2,50" with "Restar" is then sent as "-2.50",
        // with the comma turned into a dot.
        a.type("Monto (USD)", "2,505"); a.press()
        assertEquals("Escriba un monto válido, ej. 5 o 2.50", toast())
        a.type("Monto (USD)", "2,50"); a.flip("Restar"); a.type("Motivo (lo ve el cliente)", "devolución"); a.press()
        val b = bodies("POST", "admin/accounts/7/balance").single()
        assertEquals(listOf("-2.50", "devolución"), listOf(b.s("amount_usd"), b.s("note")))
        // The toast shows the balance from the server's reply, 10, not a locally computed value.
        assertEquals("Saldo de WiFi Sur: $10 USD", toast())
        a.tap("Eliminar cuenta")
        // Tapping delete alone sends nothing: the confirming press sends it and then closes the
        // screen.
        assertTrue(sent("DELETE", "admin/accounts/7").isEmpty())
        a.press()
        assertEquals(1, sent("DELETE", "admin/accounts/7").size)
        assertTrue(a.isFinishing)
    }

    private fun payments(): PaymentsActivity {
        login(admin)
        // Payment 11 buys a plan for 3 months. Payment 12 is a balance top-up without a plan.
        on("GET", "admin/payments", """[{"id":11,"business_name":"WiFi Sur","email":"sur@x","plan_tier":"pro","routers":2,
            "months":3,"amount_usd":"60","method":"Binance","reference":"99"},
            {"id":12,"business_name":"Red Norte","kind":"topup","amount_usd":"20","method":"Pago Móvil"}]""")
        on("POST", "admin/payments/11/approve", """{"id":11,"status":"approved"}""")
        on("POST", "admin/payments/12/reject", """{"id":12,"status":"rejected"}""")
        return open<PaymentsActivity>()
    }

    @Test fun paymentsFilterByStatusAndApproveWithANote() {
        val a = payments()
        listOf("$60 USD", "Pro: 2 MikroTik · 3 meses", "Binance · ref. 99", "Recarga de saldo", "En revisión")
            .forEach { assertTrue(it, a.shows(it)) }
        a.tap("Aprobados"); idle()
        // The screen first loads pending payments, then reloads with approved ones after the
        // filter tap.
        assertEquals(listOf("pending", "approved"), sent("GET", "admin/payments").map { it.requestUrl!!.queryParameter("status") })
        a.tap("WiFi Sur"); idle()
        a.type("Nota (opcional)", " recibido "); a.press()
        // The note is trimmed before it is sent.
        assertEquals("recibido", bodies("POST", "admin/payments/11/approve").single().s("note"))
        assertEquals("Pago aprobado: plan extendido 3 meses", toast())
        // A third list fetch shows the list is reloaded after approval.
        assertEquals(3, sent("GET", "admin/payments").size)
    }

    @Test fun paymentsRejectOnlyAfterConfirming() {
        val a = payments()
        a.tap("Red Norte"); idle()
        a.type("Nota (opcional)", "no llegó")
        a.tap("Rechazar")
        // Tapping Rechazar opens a confirmation first, so nothing is posted until press.
        assertTrue(sent("POST", "admin/payments/12/reject").isEmpty())
        a.press()
        assertEquals("no llegó", bodies("POST", "admin/payments/12/reject").single().s("note"))
        assertEquals("Pago rechazado", toast())
    }
}
