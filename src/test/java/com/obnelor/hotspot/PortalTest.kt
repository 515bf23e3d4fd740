/*
 * Checks PortalActivity, which builds the hotspot login portal for router 1. It loads the design
 * catalog, the router's portal state and the uploaded templates, asks the server for a preview of
 * the current choices and loads the returned pages in a WebView. portal() sets up every reply the
 * screen asks for, and can make the catalog fail or delay the state. The tests then change
 * choices, install or restore after a confirmation dialog, or upload and delete a zip template,
 * and check the bodies posted and the texts, toasts and WebView URL that follow.
 */
package com.obnelor.hotspot

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.obnelor.hotspot.ui.DiscoverActivity
import com.obnelor.hotspot.ui.PortalActivity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.util.concurrent.TimeUnit

class PortalTest : AppTest() {
    private val designs = """{"designs":[{"key":"tarjeta","name":"Tarjeta","description":"Centrada"},
        {"key":"moderna","name":"Moderna","description":"Pantalla completa"}],
        "colors":[{"key":"azul","name":"Azul","hex":"#1D4ED8"},{"key":"verde","name":"Verde","hex":"#16A34A"}]}"""
    /**
     * Two hotspot profiles; the empty dir of p2 is listed as "(interna)".
     */
    private val state = """{"installed":false,"profiles":[{"name":"default","dir":"hotspot"},{"name":"p2","dir":""}]}"""

    private fun portal(state: String = this.state, customs: String = "[]", stateDelay: Long = 0, catalogFails: Boolean = false): PortalActivity {
        if (catalogFails) on("GET", "portal/designs", """{"detail":"Catálogo caído"}""", 500) else on("GET", "portal/designs", designs)
        // Put straight into routes because this reply can carry a body delay.
        routes["GET /api/v1/routers/1/portal"] = { MockResponse().setBody(state).setBodyDelay(stateDelay, TimeUnit.MILLISECONDS) }
        on("GET", "portal/custom", customs)
        // The preview reply gives relative paths, and the WebView is expected to load them
        // resolved against server.
        on("POST", "portal/preview", """{"login":"/p/abc/login.html","status":"/p/abc/status.html"}""")
        on("POST", "routers/1/portal", """{"ok":true}""")
        on("POST", "routers/1/portal/restore", """{"ok":true}""")
        // The replies are set up before login and open, so the screen's first requests already
        // find them.
        login()
        return open(Intent(app, PortalActivity::class.java).putExtra("router_id", 1))
    }

    private fun Activity.web(): WebView {
        // Searches depth first for the first WebView under the view.
        fun find(v: View): WebView? = v as? WebView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(window.decorView)!!
    }

    /**
     * The body of the latest preview request, as JSON; throws if none was sent.
     */
    private fun lastPreview() = Json.parseToJsonElement(sent("POST", "portal/preview").last().body.readUtf8())

    @Test fun opensWithTheCatalogTheRoutersStateAndAPreview() {
        val a = portal()
        assertTrue(a.texts().toString(), a.shows("Tarjeta"))
        assertTrue(a.shows("Pantalla completa"))
        assertTrue(a.shows("El original del MikroTik"))
        assertTrue(a.shows("Carpeta: hotspot, (interna)."))
        assertFalse(a.shows("versión anterior"))
        // The defaults are the catalog's first design and color, the title "Mi Negocio", an empty
        // message and WhatsApp, code fields, and prices shown.
        assertEquals(json("""{"design":"tarjeta","color":"azul","title":"Mi Negocio","message":"","whatsapp":"",
            "fields":"code","show_prices":true}"""), lastPreview())
        assertEquals(server.url("/p/abc/login.html").toString(), shadowOf(a.web()).lastLoadedUrl)
    }

    @Test fun retryAfterAFailedCatalogAsksForItAgain() {
        val a = portal(catalogFails = true)
        assertTrue(a.shows("Catálogo caído"))
        on("GET", "portal/designs", designs)
        a.tap("Reintentar"); idle()
        // The retry asks for the catalog a second time, and the error text goes away.
        assertEquals(2, sent("GET", "portal/designs").size)
        assertTrue(a.shows("Pantalla completa"))
        assertFalse(a.shows("Catálogo caído"))
    }

    @Test fun anInstalledPortalIsPreviewedOnceItsStateArrivesAfterTheCatalog() {
        // The state arrives 300 ms after the catalog. The preview waits for it, so it is sent only
        // once and carries the installed settings instead of the defaults.
        portal("""{"installed":true,"settings":{"design":"moderna","color":"verde","title":"Wifi Pinos"}}""", stateDelay = 300)
        assertEquals(1, sent("POST", "portal/preview").size)
        assertEquals(json("""{"design":"moderna","color":"verde","title":"Wifi Pinos","message":"","whatsapp":"",
            "fields":"code","show_prices":true}"""), lastPreview())
    }

    @Test fun choicesRefreshThePreviewAndTheStatusPageLoads() {
        val a = portal()
        a.tap("Moderna")
        a.tap("Color Verde")
        a.type("Nombre que ven sus clientes", "Wifi Pinos")
        a.type("WhatsApp para vender fichas (opcional)", "+58 414 1234567")
        a.tap("Usuario y clave")
        idle()
        // "Usuario y clave" is posted as "userpass".
        assertEquals(json("""{"design":"moderna","color":"verde","title":"Wifi Pinos","message":"",
            "whatsapp":"+58 414 1234567","fields":"userpass","show_prices":true}"""), lastPreview())
        val picked = ArrayList<View>()
        // The chosen color's content description gains " (elegido)", and exactly one view carries
        // it.
        a.window.decorView.findViewsWithText(picked, "Color Verde (elegido)", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        assertEquals(1, picked.size)
        a.tap("Ya conectado")
        assertEquals(server.url("/p/abc/status.html").toString(), shadowOf(a.web()).lastLoadedUrl)
    }

    @Test fun installsAfterConfirmingAndRestoresTheOriginal() {
        val a = portal()
        a.type("Mensaje de bienvenida", "Hola")
        // Nothing is posted until the dialog is confirmed.
        a.tap("Poner en el MikroTik")
        assertTrue(sent("POST", "routers/1/portal").isEmpty())
        // Replaced before confirming, so the state read after the install shows the installed
        // title.
        on("GET", "routers/1/portal", """{"installed":true,"settings":{"design":"moderna","color":"verde","title":"Instalado"}}""")
        pressDialog()
        idle()
        // The typed message reaches the install body as a JSON string.
        assertEquals("\"Hola\"", json(sent("POST", "routers/1/portal").single().body.readUtf8()).jsonObject["message"].toString())
        assertEquals("Portal listo en el MikroTik", ShadowToast.getTextOfLatestToast())
        assertTrue(a.texts().toString(), a.shows("Portal de ObneLor instalado"))
        assertTrue(a.shows("Instalado"))

        a.tap("Volver al portal original")
        // The same holds for restore: the next state read has no portal installed.
        on("GET", "routers/1/portal", state)
        pressDialog()
        idle()
        assertEquals(1, sent("POST", "routers/1/portal/restore").size)
        assertEquals("Portal original restaurado", ShadowToast.getTextOfLatestToast())
        assertTrue(a.shows("El original del MikroTik"))
    }

    @Test fun uploadsAZipUsesItAndDeletesIt() {
        val a = portal()
        a.tap("Subir mi propia plantilla (.zip)")
        // The picker is an open-document request limited to zip files.
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        assertTrue(pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.contains("application/zip"))

        val zip = byteArrayOf(0x50, 0x4B, 3, 4, 1, 2, 3)
        val uri = Uri.parse("content://com.android.providers.downloads.documents/document/mi-portal.zip")
        shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(zip))
        // Hands the content URI back as a successful pick.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        // These replies are registered only after the pick, because the upload is sent only once
        // the dialog below is confirmed.
        on("POST", "portal/custom", """{"id":5,"name":"mi-portal","files":3,"size":20480}""")
        on("GET", "portal/custom", """[{"id":5,"name":"mi-portal","files":3,"size":20480}]""")
        on("DELETE", "portal/custom/5", """{"ok":true}""")
        pressDialog()
        idle()
        val up = sent("POST", "portal/custom").single()
        // The name sent is the URI's last segment without ".zip".
        assertEquals("mi-portal", up.requestUrl!!.queryParameter("name"))
        assertEquals("application/zip", up.getHeader("Content-Type"))
        // The file's bytes go as the raw body.
        assertArrayEquals(zip, up.body.readByteArray())
        assertTrue(a.texts().toString(), a.shows("Propia: mi-portal"))
        // 20480 bytes show as 20 KB.
        assertTrue(a.shows("3 archivos · 20 KB"))
        assertEquals("5", lastPreview().jsonObject["custom_id"].toString())

        val found = ArrayList<View>()
        a.window.decorView.findViewsWithText(found, "Propia: mi-portal", View.FIND_VIEWS_WITH_TEXT)
        var row = found.single()
        // The text may sit inside the row, so parents are walked up to the first long-clickable
        // view.
        while (!row.isLongClickable) row = row.parent as View
        row.performLongClick()
        on("GET", "portal/custom", "[]")
        pressDialog()
        idle()
        assertEquals(1, sent("DELETE", "portal/custom/5").size)
        assertFalse(a.shows("Propia: mi-portal"))
        // After the deletion the preview no longer carries custom_id.
        assertFalse(lastPreview().jsonObject.containsKey("custom_id"))
    }

    @Test fun aRouterWithoutHotspotOrWriteAccessIsToldSo() {
        // A state with has_hotspot and can_write both false.
        val a = portal(state = """{"has_hotspot":false,"can_write":false}""")
        assertTrue(a.shows("Este MikroTik no tiene hotspot configurado"))
        a.tap("Poner en el MikroTik")
        assertEquals("Este MikroTik no tiene hotspot", ShadowToast.getTextOfLatestToast())
        // With this state the screen also shows a notice naming an older version, and its button
        // opens DiscoverActivity for router 1. Nothing is ever posted for install.
        assertTrue(a.shows("versión anterior"))
        a.tap("Actualizar la conexión del equipo")
        val next = a.next()!!
        assertEquals(DiscoverActivity::class.java.name, next.component!!.className)
        assertEquals(1, next.getIntExtra("router_id", 0))
        assertTrue(sent("POST", "routers/1/portal").isEmpty())
    }
}
