/*
 * Checks the in-app update flow end to end with a fixed APK payload, whose SHA-256 the stubbed
 * latest-version response either declares or not. serve logs in, stubs the version check and the
 * raw download, and sets whether the package manager lets the app request installs. Each test then
 * triggers the update from Home or Settings and inspects the downloaded file, the started intents
 * and the dialogs. Because the download runs in the background, tests wait with until rather than
 * idle before asserting.
 */
package com.obnelor.hotspot

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.obnelor.hotspot.ui.HomeActivity
import com.obnelor.hotspot.ui.SettingsActivity
import com.obnelor.hotspot.ui.Updater
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** App update: Home's banner and Settings' check download the APK, verify it and hand it to the installer; publishing. */
class UpdaterTest : AppTest() {
    /**
     * 200,000 bytes: the ten-character text repeated 20,000 times.
     */
    private val apk = "APK-BYTES-".repeat(20_000).toByteArray()
    /**
     * Lowercase hex of the digest, two digits per byte, in the form the update response carries.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    private fun serve(sha256: String = sha, canInstall: Boolean = true) {
        login()
        on("GET", "app/latest", """{"available":true,"version_code":24,"version_name":"1.0.24","sha256":"$sha256","notes":"Mejoras"}""")
        // Registered on routes with a raw byte body instead of through on, since the payload is
        // binary APK data.
        routes["GET /api/v1/app/download"] = { MockResponse().setBody(Buffer().write(apk)) }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(canInstall)
    }

    @Test fun homeBannerDownloadsTheApkChecksItAndOpensTheInstaller() {
        serve()
        val home = open<HomeActivity>()
        assertTrue(home.texts().toString(), home.shows("Nueva versión 1.0.24 disponible"))
        assertTrue(home.shows("Mejoras"))
        home.tap("Actualizar ahora"); until { shadowOf(home).peekNextStartedActivity()?.type == Updater.MIME }
        // The download is fetched without the session's bearer token, unlike the publish upload
        // below.
        assertNull(sent("GET", "app/download").single().getHeader("Authorization"))
        val install = home.next()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(Updater.MIME, install.type)
        // The installer gets a content URI from the app's file provider with read permission
        // granted, not a file path.
        assertEquals("content://com.obnelor.hotspot.files/updates/hotspot-update.apk", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, Updater.apkFile(app).readBytes())
        assertEquals(Updater.MIME, app.contentResolver.getType(install.data!!))
        // A successful hand-off to the installer leaves no dialog open.
        assertNull(dialog())
    }

    @Test fun aDamagedDownloadIsDeletedAndReported() {
        serve(sha256 = "0".repeat(64))
        val home = open<HomeActivity>()
        // The download, the hash check and the delete run off the main thread: wait for the report.
        home.tap("Actualizar ahora"); until { dialog()?.window?.decorView?.texts()?.contains("No se pudo actualizar") == true }
        assertEquals(1, sent("GET", "app/download").size)
        assertFalse(Updater.apkFile(app).exists())
        // Drains every started intent to prove no installer view was launched.
        assertTrue(generateSequence { home.next() }.none { it.action == Intent.ACTION_VIEW })
        val texts = dialog()!!.window!!.decorView.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("No se pudo actualizar", "El archivo descargado esta danado. Intente de nuevo.")))
    }

    @Test fun settingsCheckFindsTheNewVersionAndAsksForTheInstallPermissionFirst() {
        // Install permission is denied here, so the check must stop at the permission prompt.
        serve(canInstall = false)
        val s = open<SettingsActivity>()
        s.tap("Buscar actualización"); idle()
        assertEquals(1, sent("GET", "app/latest").size)
        assertTrue(dialog()!!.window!!.decorView.texts().contains("Permitir actualizar"))
        s.tap("Ir al permiso"); idle()
        val perm = s.next()!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, perm.action)
        // The permission screen is scoped to this package, and nothing is downloaded before
        // permission is granted.
        assertEquals("package:com.obnelor.hotspot", perm.dataString)
        assertTrue(sent("GET", "app/download").isEmpty())
    }

    @Test fun theUpdateNoticeOpensHomeWhichStartsTheDownloadByItself() {
        serve()
        val home = open<HomeActivity>(Intent(app, HomeActivity::class.java).putExtra(HomeActivity.EXTRA_UPDATE, true))
        // The update extra alone starts the download, with no tap.
        until { shadowOf(home).peekNextStartedActivity()?.type == Updater.MIME }
        assertEquals(1, sent("GET", "app/download").size)
        assertEquals(Updater.MIME, home.next()!!.type)
    }

    @Test fun superadminPublishesAnApk() {
        login("""{"id":1,"email":"root@b.co","business_name":"Central","role":"superadmin"}""")
        on("GET", "app/latest", """{"available":false}""")
        on("POST", "admin/app", """{"available":true,"version_code":25,"version_name":"1.0.25"}""")
        val s = open<SettingsActivity>()
        // The published row shows Ninguna because the stubbed latest check reports nothing
        // available.
        assertTrue(s.texts().toString(), s.texts().containsAll(listOf("Publicada", "Ninguna")))
        s.tap("Elegir APK y publicar")
        val pick = shadowOf(s).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val file = Uri.parse("content://docs/root/nueva.apk")
        // The picked document's URI is backed by the same APK bytes.
        shadowOf(app.contentResolver).registerInputStream(file, apk.inputStream())
        shadowOf(s).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(file)); idle()
        assertTrue(dialog()!!.window!!.decorView.texts().contains("Archivo: nueva.apk"))
        s.type("Novedades (opcional, las ven sus clientes)", "Arreglos")
        pressDialog(); idle()
        val post = sent("POST", "admin/app").single()
        // The notes go in the query string, while the body carries the raw APK bytes.
        assertEquals("Arreglos", post.requestUrl!!.queryParameter("notes"))
        assertArrayEquals(apk, post.body.readByteArray())
        assertEquals("Bearer tok", post.getHeader("Authorization"))
        assertTrue(dialog()!!.window!!.decorView.texts().contains("Actualización publicada"))
        // After publishing, the version row shows the name and code from the response.
        assertTrue(s.shows("1.0.25 (25)"))
    }
}
