/*
 * Drives the remote-access screens with canned server replies. The overview screen lists tunnel
 * clients, routers and private networks, and has add-device and add-network dialogs. The
 * per-device screen saves, shares and opens a config and draws it as a QR code. Each test builds
 * its screen through remote or device, which log in, register the GET reply and open the activity;
 * the tests register their POST or DELETE replies before that. Assertions check the sent request
 * bodies, toast text, clipboard contents and the next started intent.
 */
package com.obnelor.hotspot

import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.view.View
import com.obnelor.hotspot.print.FileShareProvider
import com.obnelor.hotspot.print.Qr
import com.obnelor.hotspot.ui.BillingActivity
import com.obnelor.hotspot.ui.QrView
import com.obnelor.hotspot.ui.RemoteActivity
import com.obnelor.hotspot.ui.RemoteDeviceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class RemoteTest : AppTest() {
    /**
     * Builds the GET remote reply: one wireguard client with id 3, two routers of which only the
     * first has a status, and one pool on router "Torre". enabled=false is what the
     * locked-overview test uses to reach the plan screen, and only the private-network test
     * changes maxClients.
     */
    private fun overview(enabled: Boolean = true, maxClients: Int = 3) = """{"enabled":$enabled,"max_clients":$maxClients,
        "max_pools":2,"kinds":["wireguard","openvpn"],"clients":[{"id":3,"name":"Mi teléfono","kind":"wireguard","tunnel_ip":"10.8.0.2"}],
        "routers":[{"id":1,"name":"Torre","tunnel_ip":"10.10.0.5","status":"online"},{"id":2,"name":"Cerro","tunnel_ip":"10.10.0.6"}],
        "pools":[{"id":4,"router_name":"Torre","name":"Antenas","real_net":"192.168.88.0/24","virtual_net":"172.20.1.0/24",
        "status":"active","example":{"real":"192.168.88.10","virtual":"172.20.1.10"}}]}"""

    private fun remote(json: String = overview()): RemoteActivity {
        login()
        on("GET", "remote", json)
        return open()
    }

    /**
     * Opens the device screen for client 3. The filename follows the kind: "movil.conf" for
     * wireguard, "pc.ovpn" otherwise. The config text, username and password here are the exact
     * values the later asserts compare against.
     */
    private fun device(kind: String): RemoteDeviceActivity {
        login()
        val file = if (kind == "wireguard") "movil.conf" else "pc.ovpn"
        on("GET", "remote/clients/3/config", """{"id":3,"name":"Movil","kind":"$kind","tunnel_ip":"10.8.0.2","filename":"$file",
            "config":"[Interface]\nPrivateKey = abc","username":"u-3","password":"p-3"}""")
        return open(Intent(app, RemoteDeviceActivity::class.java).putExtra("remote_client_id", 3))
    }

    @Test fun overviewListsDevicesRoutersAndNetworksAndCopiesATunnelIp() {
        val a = remote()
        // A client row shows its kind label plus tunnel IP, and router 1's "online" status is
        // shown translated. Router 2 has no status, so nothing is asserted for it.
        for (t in listOf("Mi teléfono", "WireGuard · 10.8.0.2", "Torre", "10.10.0.5", "En línea", "Antenas", "172.20.1.0/24"))
            assertTrue(t + a.texts(), a.shows(t))
        // Tapping a router's tunnel IP copies it, while tapping a client opens its device screen
        // with the client's id as the extra.
        a.tap("10.10.0.5")
        assertEquals("10.10.0.5", clip())
        a.tap("Mi teléfono")
        assertEquals(3, a.next()!!.getIntExtra("remote_client_id", 0))
    }

    @Test fun lockedOverviewLeadsToThePlan() {
        val a = remote(overview(enabled = false))
        a.tap("Activar en Mi plan")
        assertEquals(BillingActivity::class.java.name, a.next()!!.component!!.className)
    }

    @Test fun addDeviceNeedsANameAndOpensItsScreen() {
        on("POST", "remote/clients", """{"id":8,"name":"PC","kind":"openvpn"}""")
        val a = remote()
        a.tap("Agregar"); idle()
        // Confirming with an empty name is refused with a toast. The later single() on the sent
        // POSTs proves this attempt sent nothing.
        pressDialog()
        assertEquals("Escriba un nombre", ShadowToast.getTextOfLatestToast())
        a.type("Nombre", " PC oficina ")
        a.tap("OpenVPN")
        pressDialog(); idle()
        // The name is trimmed before sending, so " PC oficina " becomes "PC oficina", and the
        // chosen kind goes as its lowercase key. Id 8 from the reply becomes the device screen's
        // extra.
        assertEquals("""{"name":"PC oficina","kind":"openvpn"}""", sent("POST", "remote/clients").single().body.readUtf8())
        val next = a.next()!!
        assertEquals(RemoteDeviceActivity::class.java.name, next.component!!.className)
        assertEquals(8, next.getIntExtra("remote_client_id", 0))
    }

    @Test fun privateNetworksAreAddedCopiedAndRemoved() {
        on("POST", "remote/pools", """{"id":5,"status":"active","virtual_net":"172.20.2.0/24"}""")
        on("DELETE", "remote/pools/4", """{"ok":true}""")
        val a = remote(overview(maxClients = 1))
        a.tap("Agregar"); idle()
        a.type("Red detrás del MikroTik", "192.168.50.0")
        pressDialog()
        // A network without a /prefix is refused with a toast showing the expected form. The
        // dialog stays open so the same fields can be retyped.
        assertEquals("Escriba la red así: 192.168.88.0/24", ShadowToast.getTextOfLatestToast())
        a.type("Red detrás del MikroTik", "192.168.50.0/24")
        a.type("Nombre (opcional)", "Cámaras")
        pressDialog(); idle()
        // router_id is 1, the first router in the overview, since the test never picks a router.
        assertEquals("""{"router_id":1,"name":"Cámaras","real_net":"192.168.50.0/24"}""",
            sent("POST", "remote/pools").single().body.readUtf8())
        // The toast takes its network from the POST reply's virtual_net, not from what was typed.
        assertEquals("Red lista: use 172.20.2.0/24", ShadowToast.getTextOfLatestToast())
        // The copy button carries the pool's example virtual address from the overview.
        a.tap("Copiar 172.20.1.10")
        assertEquals("172.20.1.10", clip())
        a.tap("Quitar"); idle()
        pressDialog(); idle()
        assertEquals(1, sent("DELETE", "remote/pools/4").size)
        // Three GETs means the first load, one reload after the add and one after the delete.
        assertEquals(3, sent("GET", "remote").size)
    }

    @Test fun wireGuardConfigIsSavedSharedAndOpened() {
        val a = device("wireguard")
        assertTrue(a.shows("Movil") && a.shows("WireGuard · 10.8.0.2"))
        a.tap("Guardar archivo")
        // Saving starts a create-document picker titled with the config's filename. The test
        // answers it with a temp file's Uri, and the exact config text must end up in that file.
        val save = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.action)
        assertEquals("movil.conf", save.intent.getStringExtra(Intent.EXTRA_TITLE))
        val out = File.createTempFile("vpn", ".conf")
        shadowOf(a).receiveResult(save.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        assertEquals("[Interface]\nPrivateKey = abc", out.readText())

        // Sharing needs the file provider registered under the authority that the content Uri
        // below uses. The Uri puts the file under vpn/ with its own filename.
        Robolectric.setupContentProvider(FileShareProvider::class.java, "com.obnelor.hotspot.files")
        a.tap("Compartir")
        // The share arrives as a chooser wrapping the send intent, so the stream Uri is read from
        // the inner intent.
        val uri = a.next()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.obnelor.hotspot.files/vpn/movil.conf", uri.toString())
        assertEquals("[Interface]\nPrivateKey = abc", a.contentResolver.openInputStream(uri)!!.reader().readText())
        a.tap("Abrir en WireGuard")
        val view = a.next()!!
        // Opening a wireguard config uses ACTION_VIEW with a generic binary type, and the provider
        // must report that same type for the Uri.
        assertEquals(Intent.ACTION_VIEW to "application/octet-stream", view.action to view.type)
        assertEquals(a.contentResolver.getType(view.data!!), view.type)
    }

    @Test fun wireGuardQrDrawsTheConfigsMatrixOnWhite() {
        val a = device("wireguard")
        val qr = a.window.decorView.all().filterIsInstance<QrView>().single()
        // Measuring with an exact width of 2000 px and an unspecified height must give a square
        // view.
        qr.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        assertTrue(qr.measuredWidth > 0 && qr.measuredWidth == qr.measuredHeight)
        qr.layout(0, 0, qr.measuredWidth, qr.measuredHeight)
        var white = false
        var black = 0
        // The fake canvas only records calls. drawColor must be white, and each drawRect within
        // the view's bounds counts as one dark cell, with 0.01 allowed for float rounding.
        qr.draw(object : Canvas() {
            override fun drawColor(color: Int) { white = color == Color.WHITE }
            override fun drawRect(l: Float, t: Float, r: Float, b: Float, paint: android.graphics.Paint) {
                if (r <= qr.width + 0.01f && b <= qr.height + 0.01f) black++
            }
        })
        assertTrue(white)
        // The rectangle count must equal the number of true cells in the config's QR matrix, so
        // each dark cell is drawn as its own rectangle.
        assertEquals(Qr.matrix("[Interface]\nPrivateKey = abc").sumOf { row -> row.count { it } }, black)
    }

    @Test fun openVpnOpensWithItsTypeCopiesCredentialsAndIsRemoved() {
        on("DELETE", "remote/clients/3", """{"ok":true}""")
        Robolectric.setupContentProvider(FileShareProvider::class.java, "com.obnelor.hotspot.files")
        val a = device("openvpn")
        // Only wireguard gets a QR; the openvpn screen shows none.
        assertTrue(a.window.decorView.all().none { it is QrView })
        a.tap("Abrir en la app VPN")
        val view = a.next()!!
        // An openvpn config is opened with its own profile type, which the provider must also
        // report.
        assertEquals("application/x-openvpn-profile", view.type)
        assertEquals(view.type, a.contentResolver.getType(view.data!!))
        // Copy buttons are found by content description in view order: the first copies the
        // username, the second the password.
        val copies = a.window.decorView.all().filter { it.contentDescription == "Copiar" }
        copies[0].performClick()
        assertEquals("u-3", clip())
        copies[1].performClick()
        assertEquals("p-3", clip())
        a.menu("Quitar dispositivo")
        pressDialog(); idle()
        assertEquals(1, sent("DELETE", "remote/clients/3").size)
        // Removing the device sends one DELETE and then finishes the screen.
        assertTrue(a.isFinishing)
    }
}
