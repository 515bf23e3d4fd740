package com.obnelor.hotspot

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.widget.Spinner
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
import org.robolectric.shadows.ShadowToast

/**
 * The start command's host (run by ./start, not by the test suite): opens HomeActivity under
 * Robolectric against the server in -Dstart.server, runs the -Dstart.steps, prints what the
 * screen shows and writes its PNG to -Dstart.png.
 * PdfDocument draws through PrintTest.Pdf, as the host has no PDF renderer.
 * Steps, separated by ";;": `type:Label=value` (a label or hint), `tap:Text` (a view, a ⋮ menu item or a
 * spinner item), `hold:Text`, `flip:Title`, `pick:FILE`, `open:ActivityName?key=value&key=value`.
 * `#N` after a Text or Label picks its Nth match. New toasts and clipboard texts are printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h820dp", shadows = [PrintTest.Pdf::class])
class StartApp {
    private lateinit var cur: Activity
    /** The last document picker the app opened, and the screen that waits for its answer. */
    private var picker: Pair<Activity, Intent>? = null
    private var toasts = 0
    private var clip: String? = null

    @Test fun start() {
        val app = RuntimeEnvironment.getApplication() as App
        app.session.server = System.getProperty("start.server", "http://127.0.0.1:8080")
        cur = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        settle()
        System.getProperty("start.steps", "").split(";;").map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            println("== $step")
            val (kind, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (kind) {
                "type" -> {
                    // The label may hold "=": the value starts after the first label on screen.
                    val cut = arg.indices.filter { arg[it] == '=' }.firstOrNull { runCatching { field(arg.take(it)) }.isSuccess } ?: arg.indexOf('=')
                    field(arg.take(cut)).setText(arg.drop(cut + 1))
                }
                "tap" -> menuItem(arg)?.let { item ->
                    val popup = ShadowPopupMenu.getLatestPopupMenu()
                    popup.dismiss()
                    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
                } ?: spinnerItem(arg)?.let { (sp, i) -> sp.setSelection(i) } ?: nth(arg).let { (t, n) -> cur.root().tap(t, n) }
                "hold" -> nth(arg).let { (t, n) -> cur.root().tap(t, n, hold = true) }
                "flip" -> cur.flip(arg)
                "pick" -> checkNotNull(picker) { "no document picker is open" }.let { (a, i) -> shadowOf(a).receiveResult(i, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(arg).absoluteFile))) }
                "open" -> {
                    val cls = Class.forName("com.obnelor.hotspot.ui." + arg.substringBefore('?'))
                    val i = Intent(app, cls)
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

    /** "Text#N" → Text and N; a plain text is its first match. */
    private fun nth(spec: String) = Regex("(.*)#(\\d+)").matchEntire(spec)?.let { it.groupValues[1] to it.groupValues[2].toInt() } ?: (spec to 1)

    private fun field(spec: String) = nth(spec).let { (l, n) -> cur.root().field(l, n) }

    /** The Nth spinner on screen that offers the item [spec], and the item's position. */
    private fun spinnerItem(spec: String) = nth(spec).let { (t, n) ->
        cur.root().shown().filterIsInstance<Spinner>().mapNotNull { sp ->
            (0 until sp.count).firstOrNull { sp.getItemAtPosition(it).toString() == t }?.let { sp to it }
        }.getOrNull(n - 1)
    }

    /** Lets the screen load (network included) and follows the screens it opens. */
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        val until = System.currentTimeMillis() + 30_000
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < until) {
            looper.idle()
            // A step may start several screens: they are followed in the order they were started.
            for (next in generateSequence { shadowOf(cur).nextStartedActivity }.toList().asReversed()) {
                val c = next.component?.className
                if (c != null && c.startsWith("com.obnelor.hotspot")) {
                    println("-> ${c.substringAfterLast('.')}")
                    @Suppress("UNCHECKED_CAST")
                    cur = Robolectric.buildActivity(Class.forName(c) as Class<Activity>, next).setup().get()
                } else {
                    if (next.action in PICKERS) picker = cur to next
                    // A chooser shows what it offers: the inner intent's data or stream and type.
                    @Suppress("DEPRECATION")
                    val inner = next.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: next
                    @Suppress("DEPRECATION")
                    val data = inner.dataString ?: inner.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) ?: ""
                    println("-> intent ${next.action} ${inner.action ?: ""} $data ${inner.type ?: ""}")
                }
                quietSince = System.currentTimeMillis()
            }
            if (ShadowToast.shownToastCount() > toasts) { toasts = ShadowToast.shownToastCount(); println("-> toast ${toast()}") }
            cur.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()
                ?.takeIf { it != clip }?.let { clip = it; println("-> clipboard $it") }
            if ((cur as? BaseActivity)?.isBusy == true) quietSince = System.currentTimeMillis()
            if (System.currentTimeMillis() - quietSince > 1200) break
            Thread.sleep(50)
        }
    }

    private companion object {
        val PICKERS = setOf(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT, Intent.ACTION_CREATE_DOCUMENT)
    }
}
