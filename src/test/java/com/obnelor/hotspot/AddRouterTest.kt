/*
 * Tests for adding a router and for its setup script screen. The form posts a trimmed name and the
 * chosen VPN type, then opens ScriptActivity. That screen shows, copies and shares the install and
 * uninstall scripts, checks the tunnel, and passes the router_id extra on to RouterActivity or
 * DiscoverActivity.
 */
package com.obnelor.hotspot

import android.content.Intent
import com.obnelor.hotspot.ui.AddRouterActivity
import com.obnelor.hotspot.ui.DiscoverActivity
import com.obnelor.hotspot.ui.RouterActivity
import com.obnelor.hotspot.ui.ScriptActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AddRouterTest : AppTest() {
    /**
     * Script reply for router 7. Its script and uninstall_script strings are the exact texts that
     * the copy and share assertions expect.
     */
    private val script = """{"router_id":7,"vpn_type":"openvpn","script":"/interface ovpn-client add name=obnelor-vpn",
        "uninstall_script":"/interface ovpn-client remove obnelor-vpn","requires_v7":false,"server_host":"vpn.example","server_port":1194}"""

    /**
     * Logs in, stubs the script route for router 7, and opens the script screen with router_id 7.
     */
    private fun openScript(): ScriptActivity {
        login()
        on("GET", "routers/7/script", script)
        return open(Intent(app, ScriptActivity::class.java).putExtra("router_id", 7))
    }

    @Test fun addRouterPostsNameAndTheChosenVpnThenOpensItsScript() {
        login()
        // The server offers only sstp and openvpn, so WireGuard is absent and the first offered
        // type, SSTP, starts selected.
        on("GET", "info", """{"vpn_types":["sstp","openvpn"]}""")
        on("POST", "routers", """{"id":7,"name":"Torre Centro","vpn_type":"openvpn","tunnel_ip":"","status":"pending"}""")
        val add = open<AddRouterActivity>()
        assertFalse(add.shows("WireGuard"))
        assertTrue(add.shows("(*)  SSTP"))
        // The name is padded with spaces, and the posted body shows it trimmed.
        add.type("Nombre del equipo", "  Torre Centro ")
        add.tap("( )  OpenVPN")
        add.tap("Crear y obtener script"); idle()
        assertEquals("""{"name":"Torre Centro","vpn_type":"openvpn"}""", sent("POST", "routers").single().body.readUtf8())
        val next = add.next()!!
        assertEquals(ScriptActivity::class.java.name, next.component!!.className)
        assertEquals(7, next.getIntExtra("router_id", 0))
        assertTrue(add.isFinishing)
    }

    @Test fun aBlankNameIsRefusedAndAServerRefusalIsShown() {
        login()
        // A 403 is stubbed, but the first try with a blank name is refused before the server is
        // asked.
        on("POST", "routers", """{"detail":"Su plan permite 1 equipo"}""", 403)
        val add = open<AddRouterActivity>()
        add.type("Nombre del equipo", "   ")
        add.tap("Crear y obtener script"); idle()
        assertTrue(add.shows("Escriba un nombre para el equipo"))
        assertTrue(sent("POST", "routers").isEmpty())
        add.type("Nombre del equipo", "Torre")
        add.tap("Crear y obtener script"); idle()
        assertTrue(add.shows("Su plan permite 1 equipo"))
        // A refusal leaves the user on the form, with no navigation.
        assertEquals(null, add.next())
    }

    @Test fun scriptScreenCopiesSharesVerifiesAndGoesToTheRouter() {
        // The check reply's identity, version and board_name are shown joined as "Torre  |
        // RouterOS 7.15.3  |  CHR".
        on("POST", "routers/7/check", """{"ok":true,"info":{"identity":"Torre","version":"7.15.3","board_name":"CHR"}}""")
        val s = openScript()
        assertTrue(s.shows("/interface ovpn-client add name=obnelor-vpn"))
        s.tap("Copiar script")
        assertEquals("/interface ovpn-client add name=obnelor-vpn", clip())
        s.tap("Compartir")
        val share = s.next()!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // Sharing goes through a chooser, and the script travels as EXTRA_TEXT of the wrapped
        // intent.
        assertEquals("/interface ovpn-client add name=obnelor-vpn",
            share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        s.tap("Verificar conexión"); idle()
        assertEquals(1, sent("POST", "routers/7/check").size)
        assertTrue(s.shows("Equipo conectado"))
        assertTrue(s.shows("Torre  |  RouterOS 7.15.3  |  CHR"))
        s.tap("Ir al equipo")
        val next = s.next()!!
        assertEquals(RouterActivity::class.java.name, next.component!!.className)
        assertEquals(7, next.getIntExtra("router_id", 0))
    }

    @Test fun aFailedCheckSaysWhyAndOffersNoWayToTheRouter() {
        // A reply with ok false shows its error text and hides the way to the router.
        on("POST", "routers/7/check", """{"ok":false,"error":"El túnel no responde"}""")
        val s = openScript()
        s.tap("Verificar conexión"); idle()
        assertTrue(s.shows("Aún no conecta"))
        assertTrue(s.shows("El túnel no responde"))
        assertFalse(s.shows("Ir al equipo"))
    }

    @Test fun scriptScreenShowsAndCopiesTheUninstallerAndOpensDiscoverForThisRouter() {
        val s = openScript()
        // The uninstaller stays hidden until it is asked for.
        assertFalse(s.shows("remove obnelor-vpn"))
        s.tap("Ver script para desinstalar")
        assertTrue(s.shows("/interface ovpn-client remove obnelor-vpn"))
        s.tap("Copiar desinstalador")
        assertEquals("/interface ovpn-client remove obnelor-vpn", clip())
        // Installing from the phone opens Discover for the same router id.
        s.tap("Instalar desde este teléfono")
        val next = s.next()!!
        assertEquals(DiscoverActivity::class.java.name, next.component!!.className)
        assertEquals(7, next.getIntExtra("router_id", 0))
    }
}
