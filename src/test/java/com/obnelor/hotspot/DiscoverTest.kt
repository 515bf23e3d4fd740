/*
 * Drives the discovery and install flow of DiscoverActivity under Robolectric, against FakeRouter
 * peers that record every API sentence they hear and against server replies set up with on.
 * discover() opens the screen without a scan. connect() fills in the manual-address dialog.
 * until() polls the screen while the router and server round trips finish. Each install test first
 * sets up the registration and serverInstalls replies, then checks both what reached the server
 * and what the router was told.
 */
package com.obnelor.hotspot

import android.content.Intent
import com.obnelor.hotspot.mikrotik.Mndp
import com.obnelor.hotspot.ui.DiscoverActivity
import com.obnelor.hotspot.ui.RouterActivity
import com.obnelor.hotspot.ui.addDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric

class DiscoverTest : AppTest() {
    private val stand = FakeRouter.standIn()
    /**
     * The lambda given to failing takes one message per call, oldest first, and gets null once the
     * list is empty. The failed-run test queues one message, so the first script run shows it and
     * the retry finds the list empty.
     */
    private val runTraps = mutableListOf<String>()
    private val failing = FakeRouter.standIn { runTraps.removeFirstOrNull() }
    /**
     * The script the server reply hands out; the install test expects it back unchanged as the
     * =source= of the router's script.
     */
    private val script = "/interface wireguard add name=obnelor-wg comment=OBNELOR\n".repeat(4)

    /**
     * Both peers are built for every test, so both are closed after each one.
     */
    @After fun closePeers() { stand.close(); failing.close() }

    /** Discover without its UDP broadcast: devices reach it through addDevice, as the MNDP scan hands them over. */
    private fun discover(routerId: Int = 0): DiscoverActivity {
        login()
        val c = Robolectric.buildActivity(DiscoverActivity::class.java, Intent(app, DiscoverActivity::class.java).putExtra("router_id", routerId))
        // The flag is set on the instance before it is created, so it already holds while setup()
        // runs the lifecycle, and it is cleared once the activity is up.
        c.get().scanning = true
        return c.setup().get().also { it.scanning = false; idle() }
    }

    private fun until(what: String, a: DiscoverActivity) {
        // Allows 15 seconds; each pass idles and checks again, and on timeout the error lists
        // every text on screen so a failure shows where the flow stopped.
        val end = System.currentTimeMillis() + 15_000
        while (!a.shows(what)) { if (System.currentTimeMillis() > end) throw AssertionError("no \"$what\" in ${a.texts()}"); idle() }
    }

    /** "Escribir la IP a mano", the credentials, "Conectar". */
    private fun connect(a: DiscoverActivity, peer: FakeRouter, password: String = "secret") {
        a.tap("Escribir la IP a mano"); idle()
        // The API port comes from the given peer, so the same helper reaches either stand or
        // failing.
        a.type("IP del MikroTik", "127.0.0.1"); a.type("Puerto API", "${peer.port}"); a.type("Contraseña del MikroTik", password)
        pressDialog()
    }

    private fun serverInstalls(id: Int) {
        // Newlines are written as \n escapes so the script fits in a JSON string; the parsed reply
        // carries real newlines again, which the =source= comparison in the install test relies
        // on.
        on("GET", "routers/$id/script", """{"router_id":$id,"vpn_type":"wireguard","script":"${script.replace("\n", "\\n")}",
            "uninstall_script":"","requires_v7":true,"server_host":"vpn.example","server_port":51820}""")
        on("POST", "routers/$id/check", """{"ok":true,"info":{"identity":"StandIn","version":"7.15.3"}}""")
    }

    @Test fun aScannedDeviceIsListedOnceAndTappingItConnectsAndShowsItsFacts() {
        val a = discover()
        val packet = FakeRouter.mndp(1 to FakeRouter.MAC, 5 to "StandIn".toByteArray(), 7 to "7.15.3 (stable)".toByteArray(),
            12 to "CHR".toByteArray(), 17 to byteArrayOf(127, 0, 0, 1))
        // The same packet is added twice; only one entry may remain.
        addDevice(a, Mndp.parse(packet)!!); addDevice(a, Mndp.parse(packet)!!)
        assertEquals(1, a.devices.size)
        assertTrue(a.shows("RouterOS 7.15.3 (stable)  |  CHR  |  02:00:00:00:00:01"))
        a.tap("StandIn"); idle()
        a.type("Puerto API", "${stand.port}"); a.type("Contraseña del MikroTik", "secret")
        pressDialog()
        until("2. Equipo encontrado", a)
        listOf("StandIn", "7.15.3 (stable)", "CHR", "hotspot1 (bridge)", "WireGuard (recomendado)").forEach { assertTrue(it, a.shows(it)) }
        // No user name is typed, so the first sentence the router hears logs in as admin with the
        // typed password.
        assertEquals(listOf("/login", "=name=admin", "=password=secret"), stand.heard[0])
    }

    @Test fun aWrongPasswordShowsTheRoutersMessage() {
        val a = discover()
        connect(a, stand, "mala")
        // The router's own message follows the app's text in parentheses, and the screen stays on
        // step 1.
        until("Usuario o contraseña incorrectos (invalid user name or password (6))", a)
        assertTrue(a.shows("1. Buscar su MikroTik"))
    }

    @Test fun installRegistersRunsTheScriptThroughTheApiWaitsForTheCheckAndGoesToTheRouter() {
        on("GET", "info", """{"vpn_types":["wireguard","sstp"]}""")
        on("POST", "routers", """{"id":12,"name":"StandIn","vpn_type":"wireguard","tunnel_ip":"10.8.0.12","status":"pending"}""")
        serverInstalls(12)
        val a = discover()
        connect(a, stand)
        until("3. Instalar", a)
        a.tap("Instalar en este MikroTik")
        until("Equipo conectado", a)
        // The registration carries only the identity the router reported and the VPN type.
        assertEquals("""{"name":"StandIn","vpn_type":"wireguard"}""", sent("POST", "routers").single().body.readUtf8())
        assertEquals(listOf("/system/script/add", "=name=obnelor-setup", "=source=$script", "=comment=OBNELOR instalacion temporal"),
            stand.heard.first { it[0] == "/system/script/add" })
        assertTrue(stand.heard.contains(listOf("/system/script/run", "=.id=*1")))
        assertTrue(a.shows("StandIn  |  RouterOS 7.15.3"))
        a.tap("Ir al equipo")
        val next = a.next()!!
        assertEquals(RouterActivity::class.java.name, next.component!!.className)
        // The id comes from the POST routers reply, 12.
        assertEquals(12, next.getIntExtra("router_id", 0))
    }

    @Test fun installingOnAnExistingRouterChangesOnlyItsVpnAndGoesToThatRouter() {
        on("GET", "routers/7", """{"id":7,"name":"Torre","vpn_type":"sstp","tunnel_ip":"","status":"pending"}""")
        on("POST", "routers/7/vpn", """{"id":7,"name":"Torre","vpn_type":"wireguard","tunnel_ip":"","status":"pending"}""")
        serverInstalls(7)
        val a = discover(7)
        connect(a, stand)
        until("Equipo: Torre", a)
        a.tap("Instalar en este MikroTik")
        until("Equipo conectado", a)
        // For an existing router only the VPN type is posted, and no new router is registered.
        assertEquals("""{"vpn_type":"wireguard"}""", sent("POST", "routers/7/vpn").single().body.readUtf8())
        assertTrue(sent("POST", "routers").isEmpty())
        a.tap("Ir al equipo")
        assertEquals(7, a.next()!!.getIntExtra("router_id", 0))
    }

    @Test fun aFailedScriptRunShowsTheRoutersMessageAndRetryReusesTheRegisteredRouter() {
        on("POST", "routers", """{"id":12,"name":"StandIn","vpn_type":"wireguard","tunnel_ip":"","status":"pending"}""")
        on("GET", "routers/12", """{"id":12,"name":"StandIn","vpn_type":"wireguard","tunnel_ip":"","status":"pending"}""")
        serverInstalls(12)
        runTraps += "no such item (wireguard)"
        val a = discover()
        connect(a, failing)
        until("3. Instalar", a)
        a.tap("Instalar en este MikroTik")
        until("no such item (wireguard)", a)
        assertTrue(a.shows("[X]"))
        // A failed run never reaches the check.
        assertTrue(sent("POST", "routers/12/check").isEmpty())
        a.tap("Reintentar")
        until("Equipo conectado", a)
        // After Reintentar there is still only one registration and one fetch of router 12, so the
        // retry works with the router that is already registered.
        assertEquals(1, sent("POST", "routers").size)
        assertEquals(1, sent("GET", "routers/12").size)
    }
}
