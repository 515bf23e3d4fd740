/*
 * Tests voucher output from the batches panel: Bluetooth thermal printing with its permission
 * request and printer picker, the ticket bytes EscPos builds for each paper width, PDF export and
 * the system print attempt, and the provider that shares generated files. The Pdf shadow supplies
 * PdfDocument's natives so a document can be written under Robolectric. panel() opens batch L0007
 * with two vouchers: the first has equal user and password, the second does not. Work that leaves
 * the main thread is awaited with idleUntil, which idles repeatedly until its condition holds or
 * time runs out.
 */
package com.obnelor.hotspot

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.OpenableColumns
import com.obnelor.hotspot.data.Voucher
import com.obnelor.hotspot.print.EscPos
import com.obnelor.hotspot.print.FileShareProvider
import com.obnelor.hotspot.print.VoucherJob
import com.obnelor.hotspot.ui.BatchesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.OutputStream
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.UUID

/**
 * Registers the Pdf shadow for every test in the class.
 */
@Config(shadows = [PrintTest.Pdf::class])
class PrintTest : AppTest() {
    /** PdfDocument's natives, which Robolectric lacks: the file written is "%PDF-" and the page count. */
    @Implements(PdfDocument::class)
    class Pdf {
        /**
         * Robolectric keeps one shadow per PdfDocument, so each document starts counting finished
         * pages from zero.
         */
        private var pages = 0
        /**
         * None of these natives reads the handle, so a constant is enough.
         */
        @Implementation protected fun nativeCreateDocument() = 1L
        @Implementation protected fun nativeFinishPage(doc: Long) { pages++ }
        @Implementation protected fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) = out.write("%PDF-$pages".toByteArray())
        @Implementation protected fun nativeClose(doc: Long) {}
        companion object {
            /**
             * Kept in the companion, so it is shared by all documents and keeps every page canvas
             * reachable while its native id is in use.
             */
            private val sheets = mutableListOf<Canvas>()
            /** Each page draws on a bitmap canvas's native id. */
            @JvmStatic @Implementation protected fun nativeStartPage(doc: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int) =
                Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)).also { sheets += it }.nativeCanvasWrapper
        }
    }

    /**
     * The link expected in the first voucher's QR: the batch's hotspot_dns plus that voucher's
     * username and password.
     */
    private val url = "http://wifi.net/login?username=k7m2&password=k7m2"

    /** Batches with batch L0007 opened: the print panel. */
    private fun panel(): BatchesActivity {
        on("GET", "routers/1/batches", """[{"id":7,"code":"L0007","router_id":1,"profile":"1 Dia","quantity":2}]""")
        // validity 86400 is one day in seconds. The price and the dns feed ticket lines checked
        // later.
        on("GET", "routers/1/batches/7", """{"id":7,"code":"L0007","router_id":1,"profile":"1 Dia","quantity":2,
            "price":"1.50","validity":86400,"hotspot_dns":"wifi.net",
            "vouchers":[{"u":"k7m2","p":"k7m2"},{"u":"h4tq","p":"r9a3"}]}""")
        login()
        // The router_id extra of 1 makes the activity request the routers/1 paths set up above.
        val a = open<BatchesActivity>(Intent(app, BatchesActivity::class.java).putExtra("router_id", 1))
        a.tap("1 Dia")
        idle()
        return a
    }

    /** Idles until [done] (work on other dispatchers included), at most 10 s. */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Each pass runs one idle(), so work finished on other threads gets its main-thread
        // follow-up run before done() is checked again.
        while (!done() && System.currentTimeMillis() < end) idle()
    }

    /**
     * Expected bytes of a QR block for data. The length field is data.length + 3 written as a
     * single char; for the 49-character url that is 52. The size argument is 5 in the Bluetooth
     * test and 6 for the 80 width.
     */
    private fun qr(size: Int, data: String) = "\u001d(k\u0004\u00001A2\u0000\u001d(k\u0003\u00001C${size.toChar()}" +
        "\u001d(k\u0003\u00001E1\u001d(k${(data.length + 3).toChar()}\u00001P0$data\u001d(k\u0003\u00001Q0\n"

    @Test fun thermalPrintAsksThePermissionAndSendsTheTicketToThePairedPrinter() {
        // copy keeps the other print settings and changes only the header and footer printed on
        // the ticket.
        app.session.print = app.session.print.copy(header = "WIFI LOS PINOS", footer = "Gracias")
        val bt = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val printer = bt.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(printer).setName("PT-210")
        shadowOf(bt).setBondedDevices(setOf(printer))
        // One bonded, named printer on an enabled adapter gives the picker exactly one row.
        shadowOf(bt).setEnabled(true)
        val a = panel()

        a.tap("Térmica BT")
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // The test grants the permission to the app and then calls the result callback with
        // GRANTED itself.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        // Each picker row is the device name, two spaces, and its address in parentheses.
        assertEquals(listOf("PT-210  (00:11:22:33:44:55)"), shadowOf(picker).items.map { it.toString() })

        // The shadow hands every device the same socket: read what the app writes to it.
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        val got = ByteArrayOutputStream()
        // Reads until end of stream and appends under a lock, because out() reads the same buffer
        // from the test thread. The thread is a daemon, so it never keeps the JVM alive.
        Thread { val buf = ByteArray(512); while (true) { val n = sink.read(buf); if (n < 0) break; synchronized(got) { got.write(buf, 0, n) } } }
            .apply { isDaemon = true }.start()
        shadowOf(picker).clickOnItem(0)
        fun out() = synchronized(got) { String(got.toByteArray(), Charsets.ISO_8859_1) }
        // Both the success toast and the final bytes must be present, because the socket is
        // written off the main thread.
        idleUntil { ShadowToast.getTextOfLatestToast() == "Enviado a PT-210" && out().endsWith("\u001dVB\u0000") }
        val out = out()

        assertTrue(out.startsWith("\u001b@\u001ba\u0001WIFI LOS PINOS\n\u001bE\u0001"))
        // The first voucher has equal user and password, so it appears as a single CODIGO line.
        assertTrue(out.contains("CODIGO\n\u001d!\u0011k7m2\n\u001d!\u0000"))
        // The second voucher has different values, so it appears as separate Usuario and Clave
        // lines.
        assertTrue(out.contains("Usuario: h4tq\nClave:   r9a3\n"))
        assertTrue(out.contains("1 Dia  $1.50\n"))
        assertTrue(out.contains(qr(5, url) + "Entre a: wifi.net\nGracias\n"))
        assertTrue(out.endsWith("\n\n\n\u001dVB\u0000"))
        // The chosen printer's address is saved in the session print settings.
        assertEquals("00:11:22:33:44:55", app.session.print.printerAddress)
    }

    @Test fun withoutPermissionOrAPairedPrinterItSaysWhy() {
        val a = panel()
        a.tap("Térmica BT")
        val asked = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Sin permiso de Bluetooth no se puede imprimir en la impresora térmica", ShadowToast.getTextOfLatestToast())

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        a.tap("Térmica BT")
        idle()
        // With the permission already granted, the tap goes straight to the bonded list, which is
        // empty here, so an alert explains why nothing can print.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("No hay impresoras vinculadas"))
    }

    @Test fun ticketFollowsThePaperWidthAndPrintsNoQrWithoutDns() {
        val job = VoucherJob("Mi Wifi", "1 Dia", "0", "$", 0, 0, 0, "wifi.net", "L1", listOf(Voucher("k7m2", "k7m2")))
        val wide = String(EscPos.ticket(job, 80), Charsets.ISO_8859_1)
        // At width 80 the separator is 48 dashes; at 58 it must be shorter than 33.
        assertTrue(wide.contains("-".repeat(48) + "\n"))
        assertTrue(wide.contains(qr(6, url)))
        assertTrue(wide.contains("Mi Wifi\n\u001bE\u00001 Dia\n"))
        // An empty dns drops both the QR block and the Entre a line, and the accented business
        // name comes out as plain letters in the ISO-8859-1 bytes.
        val plain = String(EscPos.ticket(job.copy(dns = "", business = "Café Ñandú"), 58), Charsets.ISO_8859_1)
        assertFalse(plain.contains("\u001d(k"))
        assertFalse(plain.contains("Entre a:"))
        assertFalse(plain.contains("-".repeat(33)))
        assertTrue(plain.contains("Cafe Nandu\n"))
    }

    @Test fun pdfIsCreatedInFichasAndSharedThroughTheProvider() {
        val old = File(app.cacheDir, "fichas/fichas-viejo.pdf").apply { parentFile!!.mkdirs(); writeText("x") }
        // Aged 25 hours; exporting a new PDF must delete it.
        old.setLastModified(System.currentTimeMillis() - 25 * 3600_000L)
        val a = panel()
        a.tap("PDF")
        idleUntil { !a.isBusy }
        // When no intent was fired, the failure message is the latest toast.
        val chooser = a.next() ?: throw AssertionError(ShadowToast.getTextOfLatestToast())
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The shared file is named fichas-<batch code>.pdf under the fichas folder of the
        // provider's authority.
        assertEquals(Uri.parse("content://com.obnelor.hotspot.files/fichas/fichas-L0007.pdf"),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        val pdf = File(app.cacheDir, "fichas/fichas-L0007.pdf")
        // The shadow wrote one finished page.
        assertEquals("%PDF-1", pdf.readText())
        assertFalse(old.exists())

        a.tap("Imprimir")
        idleUntil { !a.isBusy }
        // The print feature is not available under Robolectric, so the print attempt is checked
        // through the PrintManager log line.
        assertEquals(listOf("Feature android.software.print not available"),
            ShadowLog.getLogsForTag("PrintManager").map { it.msg })
    }

    @Test fun providerServesEachFolderWithItsTypeAndNothingElse() {
        Robolectric.setupContentProvider(FileShareProvider::class.java, "com.obnelor.hotspot.files")
        val resolver = app.contentResolver
        fun put(path: String) = File(app.cacheDir, path).apply { parentFile!!.mkdirs(); writeText("datos $path") }
        // Each of the three allowed folders maps to its own MIME type.
        val files = mapOf("fichas/f.pdf" to "application/pdf", "updates/app.apk" to "application/vnd.android.package-archive",
            "vpn/casa.ovpn" to "application/x-openvpn-profile")
        for ((path, type) in files) {
            val uri = FileShareProvider.uriFor(app, put(path))
            assertEquals(Uri.parse("content://com.obnelor.hotspot.files/$path"), uri)
            assertEquals(type, resolver.getType(uri))
            assertEquals("datos $path", resolver.openInputStream(uri)!!.reader().readText())
        }
        resolver.query(Uri.parse("content://com.obnelor.hotspot.files/vpn/casa.ovpn"), null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("casa.ovpn", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            // 19 is the length of "datos vpn/casa.ovpn": 6 characters for "datos " plus 13 for the
            // path.
            assertEquals(19L, it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        put("otros/x.pdf")
        // These are refused: a folder outside the three, an encoded ../ escape out of fichas, and
        // a missing file. Each must throw FileNotFoundException.
        for (bad in listOf("otros/x.pdf", "fichas/..%2Fotros%2Fx.pdf", "fichas/nada.pdf")) {
            val thrown = runCatching { resolver.openInputStream(Uri.parse("content://com.obnelor.hotspot.files/$bad")) }
            assertTrue(bad, thrown.exceptionOrNull() is FileNotFoundException)
        }
    }
}
