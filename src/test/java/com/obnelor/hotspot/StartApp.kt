package com.obnelor.hotspot

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.obnelor.hotspot.ui.BaseActivity
import com.obnelor.hotspot.ui.HomeActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPopupMenu

/**
 * The start command's host (run by ./start, not by the test suite): opens HomeActivity under
 * Robolectric against the server in -Dstart.server, runs the -Dstart.steps, prints what the
 * screen shows and writes its PNG to -Dstart.png.
 * PdfDocument draws through PrintTest.Pdf, as the host has no PDF renderer.
 * Steps, separated by ";;": `type:Label=value`, `tap:Text`, `open:ActivityName?key=value&key=value`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h820dp", shadows = [PrintTest.Pdf::class])
class StartApp {
    private lateinit var cur: Activity

    @Test fun start() {
        val app = RuntimeEnvironment.getApplication() as App
        app.session.server = System.getProperty("start.server", "http://127.0.0.1:8080")
        cur = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        settle()
        System.getProperty("start.steps", "").split(";;").map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            println("== $step")
            val (kind, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (kind) {
                "type" -> cur.type(arg.substringBefore('='), arg.substringAfter('='))
                "tap" -> menuItem(arg)?.let { item ->
                    val popup = ShadowPopupMenu.getLatestPopupMenu()
                    popup.dismiss()
                    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
                } ?: cur.tap(arg)
                "open" -> {
                    val cls = Class.forName("com.obnelor.hotspot.ui." + arg.substringBefore('?'))
                    val i = android.content.Intent(app, cls)
                    arg.substringAfter('?', "").split('&').filter { '=' in it }.forEach {
                        val (k, v) = it.split('=', limit = 2)
                        v.toIntOrNull()?.let { n -> i.putExtra(k, n) } ?: v.toBooleanStrictOrNull()?.let { b -> i.putExtra(k, b) } ?: i.putExtra(k, v)
                    }
                    @Suppress("UNCHECKED_CAST")
                    cur = Robolectric.buildActivity(cls as Class<Activity>, i).setup().get()
                }
                else -> throw IllegalArgumentException("unknown step $step")
            }
            settle()
        }
        println("== Screen: ${cur.javaClass.simpleName}")
        cur.texts().forEach { println("  $it") }
        dialog()?.let { d -> println("== Dialog"); d.window!!.decorView.texts().forEach { println("  $it") } }
        val v = cur.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val png = File(System.getProperty("start.png", "target/screen.png")).absoluteFile
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== PNG: $png")
    }

    /** The item titled [title] of the ⋮ menu last opened (tap "Más opciones" first), if any. */
    private fun menuItem(title: String) = ShadowPopupMenu.getLatestPopupMenu()?.takeIf { shadowOf(it).isShowing }?.menu?.let { m ->
        (0 until m.size()).map { m.getItem(it) }.firstOrNull { it.title.toString() == title }
    }

    /** Lets the screen load (network included) and follows the screens it opens. */
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        val until = System.currentTimeMillis() + 30_000
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < until) {
            looper.idle()
            val next = shadowOf(cur).nextStartedActivity
            if (next != null) {
                val c = next.component?.className
                if (c != null && c.startsWith("com.obnelor.hotspot")) {
                    println("-> ${c.substringAfterLast('.')}")
                    @Suppress("UNCHECKED_CAST")
                    cur = Robolectric.buildActivity(Class.forName(c) as Class<Activity>, next).setup().get()
                } else {
                    // A chooser shows what it offers: the inner intent's data or stream and type.
                    @Suppress("DEPRECATION")
                    val inner = next.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT) ?: next
                    @Suppress("DEPRECATION")
                    val data = inner.dataString ?: inner.getParcelableExtra<android.net.Uri>(android.content.Intent.EXTRA_STREAM) ?: ""
                    println("-> intent ${next.action} ${inner.action ?: ""} $data ${inner.type ?: ""}")
                }
                quietSince = System.currentTimeMillis()
            }
            if ((cur as? BaseActivity)?.isBusy == true) quietSince = System.currentTimeMillis()
            if (System.currentTimeMillis() - quietSince > 1200) break
            Thread.sleep(50)
        }
    }
}
