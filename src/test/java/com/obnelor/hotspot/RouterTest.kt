/*
 * Exercises the router screen's tabs and menu actions against canned replies: overview, vouchers,
 * plans, active sessions and the cleanup task. openRouter registers the router, overview and
 * profiles replies, opens the screen for router 1 and optionally taps a tab. Each test therefore
 * registers its other replies before calling it. Tests then drive dialogs and check the request
 * path and JSON body, the toast, the next started activity and how often a list was reloaded.
 */
package com.obnelor.hotspot

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.CheckBox
import android.widget.ListView
import android.widget.Spinner
import android.widget.Switch
import com.obnelor.hotspot.ui.RouterActivity
import com.obnelor.hotspot.ui.ScriptActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class RouterTest : AppTest() {
    /**
     * The hotspot_dns here is the value the edit dialog must prefill.
     */
    private val router = """{"id":1,"name":"Torre","vpn_type":"wireguard","tunnel_ip":"10.8.0.2","status":"online","api_port":8728,"hotspot_dns":"wifi.torre.net"}"""
    /**
     * Voucher *1 has a MAC and a status, while *2 has neither; this difference decides the detail
     * dialog's neutral button in the tests below.
     */
    private val users = """{"total":2,"items":[{"id":"*1","name":"ABC123","password":"ABC123","profile":"1 Dia","mac":"AA:BB:CC:00:11:22","status":"usada"},
        {"id":"*2","name":"XYZ789","password":"k9","profile":"1 Hora"}]}"""

    private fun openRouter(tab: String? = null): RouterActivity {
        login()
        on("GET", "routers/1", router)
        on("GET", "routers/1/overview", """{"identity":"Torre","version":"7.15.3 (stable)","board_name":"hAP ac2 (arm)","cpu_load":12,
            "hotspots":[{"name":"hotspot1","dns_name":"wifi.torre.net","login_by":"cookie,http-chap"}],"active_total":3,
            "cleanup":{"installed":true,"enabled":true,"interval":"1m"}}""")
        // Only "1 Hora" has is_obnelor set, so it alone gets a delete button; "default" has none.
        on("GET", "routers/1/profiles", """[{"name":"1 Hora","is_obnelor":true,"uptime":3600,"upload":"1M","download":"2M","price":"2","users_count":4},
            {"name":"default","rate_limit":"5M/5M"}]""")
        val a = open<RouterActivity>(Intent(app, RouterActivity::class.java).putExtra("router_id", 1))
        tab?.let { a.tap(it); idle() }
        return a
    }

    /**
     * Waits before and after pressing, so the dialog exists and the request it triggers has been
     * handled before the asserts run.
     */
    private fun confirmDialog() { idle(); pressDialog(); idle() }
    private fun body(method: String, path: String) = sent(method, path).single().body.readUtf8()
    private fun RouterActivity.views() = window.decorView.all()
    /**
     * The list is measured and laid out by hand at 1000x4000 so its rows exist as children for
     * getChildAt and clicks.
     */
    private fun RouterActivity.list() = views().filterIsInstance<ListView>().single().also { it.measure(0, 0); it.layout(0, 0, 1000, 4000) }

    @Test fun overviewShowsTheRouterItsHotspotAndCountsAndItsRowsOpenTheTabs() {
        val a = openRouter()
        listOf("Torre", "hAP ac2", "RouterOS 7.15.3", "En línea", "WireGuard · 10.8.0.2", "12 %", "Activo · cada 1m", "Hotspot hotspot1",
            "wifi.torre.net", "Activar login por QR").forEach { assertTrue("$it in ${a.texts()}", a.shows(it)) }
        on("GET", "routers/1/active", "[]")
        a.tap("Conectados ahora"); idle()
        // The "Conectados ahora" row switches to the online tab, which loads the empty list.
        assertTrue(a.shows("0 conectado(s)"))
    }

    @Test fun verifyConnectionChecksAndReloadsTheOverview() {
        on("POST", "routers/1/check", """{"ok":true}""")
        val a = openRouter()
        a.menu("Verificar conexión")
        assertEquals(1, sent("POST", "routers/1/check").size)
        assertEquals("Equipo en línea", toast())
        // A successful check reloads the overview, giving 2 GETs. A failed one only shows the
        // server's error text and does not reload.
        assertEquals(2, sent("GET", "routers/1/overview").size)
        on("POST", "routers/1/check", """{"ok":false,"error":"Sin respuesta del túnel"}""")
        a.menu("Verificar conexión")
        assertEquals("Sin respuesta del túnel", toast())
        assertEquals(2, sent("GET", "routers/1/overview").size)
    }

    @Test fun editSendsNameClampedPortAndHotspotDnsUnderTheServersKeys() {
        on("PATCH", "routers/1", router.replace("\"Torre\"", "\"Torre Norte\""))
        val a = openRouter()
        a.menu("Editar equipo")
        assertEquals("wifi.torre.net", dialog()!!.window!!.decorView.field("DNS del hotspot (para el QR)").text.toString())
        a.type("Nombre", " Torre Norte "); a.type("Puerto API del MikroTik", "99999"); a.type("DNS del hotspot (para el QR)", " wifi.norte.net ")
        confirmDialog()
        // Name and DNS are trimmed, and port 99999 is clamped to 65535, the largest TCP port.
        assertEquals("""{"name":"Torre Norte","api_port":65535,"hotspot_dns":"wifi.norte.net"}""", body("PATCH", "routers/1"))
        assertTrue(a.shows("Torre Norte"))
        assertEquals("Equipo actualizado", toast())
    }

    @Test fun changingTheVpnPostsTheNewTypeAndOpensTheNewScript() {
        on("POST", "routers/1/vpn", router.replace("wireguard", "sstp"))
        val a = openRouter()
        a.menu("Cambiar tipo de VPN")
        // Picks the second VPN type in the list, which the body shows is "sstp".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        confirmDialog()
        assertEquals("""{"vpn_type":"sstp"}""", body("POST", "routers/1/vpn"))
        val next = a.next()!!
        assertEquals(ScriptActivity::class.java.name, next.component!!.className)
        // Both VPN change and key rotation lead to the script screen for the same router id.
        assertEquals(1, next.getIntExtra("router_id", 0))
    }

    @Test fun rotatingKeysPostsRotateAndOpensTheNewScript() {
        on("POST", "routers/1/rotate", router)
        val a = openRouter()
        a.menu("Regenerar claves")
        confirmDialog()
        assertEquals(1, sent("POST", "routers/1/rotate").size)
        assertEquals(ScriptActivity::class.java.name, a.next()!!.component!!.className)
    }

    @Test fun deletingTheRouterOffersItsUninstallScriptToCopy() {
        on("DELETE", "routers/1", """{"ok":true,"uninstall_script":"/interface wireguard remove obnelor"}""")
        val a = openRouter()
        a.menu("Eliminar equipo")
        confirmDialog()
        assertEquals(1, sent("DELETE", "routers/1").size)
        // A second dialog offers the uninstall script. Pressing it copies the script text, and the
        // screen finishes.
        pressDialog(); idle()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        assertEquals("/interface wireguard remove obnelor", clip)
        assertTrue(a.isFinishing)
    }

    @Test fun enablingQrLoginPostsItAndReloadsTheOverview() {
        on("POST", "routers/1/hotspot/enable-qr", "[]")
        val a = openRouter()
        a.tap("Activar login por QR")
        confirmDialog()
        assertEquals(1, sent("POST", "routers/1/hotspot/enable-qr").size)
        assertEquals("Login por QR activado", toast())
        assertEquals(2, sent("GET", "routers/1/overview").size)
    }

    @Test fun vouchersListWithSearchStatusChipsAndPlanFilter() {
        on("GET", "routers/1/users", users)
        val a = openRouter("Fichas")
        assertTrue(a.shows("2 ficha(s)"))
        // Row 2 shows its plan and password joined by the separator these rows use.
        a.list().let { l -> assertEquals(2, l.adapter.count); assertTrue(l.getChildAt(1).texts().contains("1 Hora  |  clave k9")) }
        a.views().filterIsInstance<android.widget.EditText>().first().setText(" ABC ")
        a.tap("Buscar"); idle()
        a.tap("Usadas"); idle()
        a.views().filterIsInstance<Spinner>().single().setSelection(1); idle()
        val q = sent("GET", "routers/1/users").last().requestUrl!!
        // The last request carries all three filters at once. The search is trimmed, the chip maps
        // to status "usada", and spinner position 1 selects "1 Hora".
        assertEquals(listOf("ABC", "usada", "1 Hora"), listOf("search", "status", "profile").map { q.queryParameter(it) })
    }

    @Test fun selectedVouchersAreDeletedByTheirIds() {
        on("GET", "routers/1/users", users)
        on("POST", "routers/1/users/delete", """{"deleted":2}""")
        val a = openRouter("Fichas")
        // Clicking both row checkboxes selects *1 and *2, which are sent in list order.
        repeat(2) { i -> a.list().all().filterIsInstance<CheckBox>()[i].performClick() }
        assertTrue(a.shows("2 seleccionada(s)"))
        a.tap("Borrar")
        confirmDialog()
        assertEquals("""{"ids":["*1","*2"]}""", body("POST", "routers/1/users/delete"))
        assertEquals("2 ficha(s) eliminada(s)", toast())
    }

    @Test fun aVouchersDetailShowsItAndDeletesItById() {
        on("GET", "routers/1/users", users)
        on("POST", "routers/1/users/delete", """{"deleted":1}""")
        val a = openRouter("Fichas")
        a.list().let { it.performItemClick(it.getChildAt(1), 1, 1) }
        idle()
        val d = dialog() as AlertDialog
        assertTrue(d.window!!.decorView.texts().any { "Clave: k9" in it })
        // The neutral reset button is hidden for *2, which has no MAC.
        assertFalse(d.getButton(AlertDialog.BUTTON_NEUTRAL).isShown)
        pressDialog()
        // The first press asks for deletion and confirmDialog confirms it, sending only *2's id.
        confirmDialog()
        assertEquals("""{"ids":["*2"]}""", body("POST", "routers/1/users/delete"))
        assertEquals("Ficha eliminada", toast())
    }

    @Test fun resettingAVouchersMacPostsResetMacForItsId() {
        on("GET", "routers/1/users", users)
        on("POST", "routers/1/users/*1/reset-mac", """{"ok":true}""")
        val a = openRouter("Fichas")
        a.list().let { it.performItemClick(it.getChildAt(0), 0, 0) }
        idle()
        assertTrue(dialog()!!.window!!.decorView.texts().any { "Dispositivo: AA:BB:CC:00:11:22" in it })
        // For *1, the neutral button frees its MAC by posting to a path that carries the voucher
        // id.
        pressDialog(AlertDialog.BUTTON_NEUTRAL); idle()
        assertEquals(1, sent("POST", "routers/1/users/*1/reset-mac").size)
        assertEquals("Dispositivo liberado", toast())
    }

    @Test fun aNewPlanIsPostedAsAPlanRequest() {
        on("POST", "routers/1/profiles", """{"name":"1 Dia"}""")
        val a = openRouter("Planes")
        a.tap("Nuevo plan"); idle()
        a.type("Nombre (ej: 1 Dia, 1 Hora; sin tildes)", "1 Dia"); a.type("Precio de venta", "5,50")
        confirmDialog()
        // The price typed with a comma, "5,50", is sent as "5.50". The rest are the new-plan
        // defaults, with validity 86400 seconds, one day.
        assertEquals("""{"name":"1 Dia","upload":"1M","download":"3M","shared_users":1,"validity":86400,"uptime":0,"data_mb":0,"lock_mac":false,"price":"5.50"}""",
            body("POST", "routers/1/profiles"))
        assertEquals("Plan guardado", toast())
        // Saving reloads the plan list, giving three GETs in total.
        assertEquals(3, sent("GET", "routers/1/profiles").size)
    }

    @Test fun editingAPlanPutsItByNameKeepingItsPausedTime() {
        // The plan name is URL-encoded in the path, with its space becoming %20.
        on("PUT", "routers/1/profiles/1%20Hora", """{"name":"1 Hora"}""")
        val a = openRouter("Planes")
        a.tap("1 Hora"); idle()
        a.type("Precio de venta", "3")
        confirmDialog()
        // The listed plan's speeds and uptime 3600 are kept with validity 0; only the price
        // changes.
        assertEquals("""{"name":"1 Hora","upload":"1M","download":"2M","shared_users":1,"validity":0,"uptime":3600,"data_mb":0,"lock_mac":false,"price":"3"}""",
            body("PUT", "routers/1/profiles/1%20Hora"))
    }

    @Test fun onlyObnelorPlansCanBeDeletedAndTheDeleteGoesByName() {
        on("DELETE", "routers/1/profiles/1%20Hora", """{"ok":true}""")
        val a = openRouter("Planes")
        assertEquals(1, a.texts().count { it == "Borrar" })
        a.tap("Borrar")
        confirmDialog()
        assertEquals(1, sent("DELETE", "routers/1/profiles/1%20Hora").size)
        assertEquals("Plan eliminado", toast())
    }

    @Test fun onlineTabDisconnectsASessionByItsIdNotItsUser() {
        // The session's id *A1, not its user name, goes into the DELETE path.
        on("GET", "routers/1/active", """[{"id":"*A1","user":"ABC123","address":"10.5.50.9","mac":"AA:BB:CC:00:11:22","uptime":600}]""")
        on("DELETE", "routers/1/active/*A1", """{"ok":true}""")
        val a = openRouter("Conectados")
        assertTrue(a.shows("1 conectado(s)"))
        assertTrue(a.shows("10.5.50.9  |  AA:BB:CC:00:11:22"))
        a.tap("Desconectar")
        confirmDialog()
        assertEquals(1, sent("DELETE", "routers/1/active/*A1").size)
        assertEquals("Sesión desconectada", toast())
        // The disconnect reloads the session list, giving a second GET.
        assertEquals(2, sent("GET", "routers/1/active").size)
    }

    @Test fun cleanupTabShowsStatusAndLogsAndSwitchesAndRunsIt() {
        on("GET", "routers/1/cleanup", """{"installed":true,"version":3,"up_to_date":true,"enabled":true,"interval":"1m","run_count":5}""")
        on("GET", "routers/1/logs", """[{"time":"12:00:01","message":"OBNELOR: borradas 2 fichas"}]""")
        on("POST", "routers/1/cleanup/enabled", """{"installed":true,"version":3,"up_to_date":true,"enabled":false}""")
        on("POST", "routers/1/cleanup/run", """{"installed":true,"version":3,"up_to_date":true,"enabled":false,"run_count":6}""")
        val a = openRouter("Borrado")
        // Status shows installed with its version, then the interval, the run count and the log
        // message with the text before its colon removed.
        listOf("Sí (versión 3)", "1m", "5", "borradas 2 fichas").forEach { assertTrue("$it in ${a.texts()}", a.texts().contains(it)) }
        // The switch starts on, from enabled:true, so one click sends enabled:false.
        a.views().filterIsInstance<Switch>().single().performClick(); idle()
        assertEquals("""{"enabled":false}""", body("POST", "routers/1/cleanup/enabled"))
        assertEquals("Borrado automático pausado", toast())
        a.tap("Ejecutar ahora"); idle()
        assertEquals(1, sent("POST", "routers/1/cleanup/run").size)
        assertEquals("Borrado ejecutado", toast())
    }

    @Test fun aMissingCleanupIsInstalledFromItsTab() {
        on("GET", "routers/1/cleanup", """{"installed":false}""")
        on("POST", "routers/1/cleanup/install", """{"installed":true,"version":3,"up_to_date":true,"enabled":true}""")
        val a = openRouter("Borrado")
        assertTrue(a.texts().contains("No"))
        a.tap("Instalar"); idle()
        assertEquals(1, sent("POST", "routers/1/cleanup/install").size)
        // The install reply replaces the shown status, turning "No" into the installed version.
        assertTrue(a.shows("Sí (versión 3)"))
    }
}
