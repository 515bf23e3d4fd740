package com.obnelor.hotspot

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.obnelor.hotspot.data.Account
import com.obnelor.hotspot.ui.BaseActivity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CopyOnWriteArrayList

/** Base of the screen tests: the app under Robolectric, MockWebServer as the REST server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = MockWebServer()
    /** "METHOD path" (path without query) → response; the first match wins, else 404. */
    val routes = LinkedHashMap<String, () -> MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    val app: App get() = RuntimeEnvironment.getApplication() as App

    /** The activities alive now, so that idle() can wait for their requests. */
    private val live = CopyOnWriteArrayList<Activity>()

    @Before fun startServer() {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) { live += a }
            override fun onActivityDestroyed(a: Activity) { live -= a }
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
        })
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val key = "${request.method} ${request.requestUrl!!.encodedPath}"
                return routes[key]?.invoke() ?: MockResponse().setResponseCode(404).setBody("""{"detail":"no route $key"}""")
            }
        }
        server.start()
        app.session.server = server.url("/").toString()
    }

    @After fun stopServer() = server.shutdown()

    fun on(method: String, path: String, body: String, code: Int = 200) {
        routes["$method /api/v1/$path"] = { MockResponse().setResponseCode(code).setBody(body) }
    }

    fun login(account: String = """{"id":1,"email":"a@b.co","business_name":"Mi Negocio"}""") {
        app.session.saveLogin("tok", app.api.json.decodeFromString(Account.serializer(), account))
    }

    /** The requests that reached "METHOD path" (path under api/v1/). */
    fun sent(method: String, path: String) =
        requests.filter { it.method == method && it.requestUrl!!.encodedPath == "/api/v1/$path" }

    /** Runs the main looper until the app has nothing more to do (network replies included). */
    fun idle() {
        val looper = shadowOf(Looper.getMainLooper())
        var quiet = 0
        var rounds = 0
        while (quiet < 3 && rounds++ < 500) {
            looper.idle()
            Thread.sleep(20)
            val busy = live.any { it is BaseActivity && it.isBusy }
            quiet = if (!busy && looper.isIdle && server.requestCount == requests.size) quiet + 1 else 0
        }
    }

    /** Idles until [done] holds, for work that the app does off the main thread, unseen by idle(). */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) idle()
    }

    inline fun <reified A : Activity> open(intent: Intent? = null): A {
        val i = intent ?: Intent(app, A::class.java)
        val a = Robolectric.buildActivity(A::class.java, i).setup().get()
        idle()
        return a
    }

    /** The screen the activity started last. */
    fun Activity.next(): Intent? = shadowOf(this).nextStartedActivity

    /** The text on the clipboard. */
    fun clip() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    /** Presses the dialog's positive button and waits. */
    fun Activity.press() { pressDialog(); idle() }

    /** Picks the item [title] of the ⋮ menu. */
    fun Activity.menu(title: String) {
        tap("Más opciones")
        val p = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until p.menu.size()).map { p.menu.getItem(it) }.single { it.title == title }
        shadowOf(p).onMenuItemClickListener.onMenuItemClick(item)
        idle()
    }
}

/** Every visible text under a view, in order. */
fun View.texts(): List<String> =
    shown().filter { it is TextView && it.text.isNotBlank() }.map { (it as TextView).text.toString().trim() }

/** The view and everything under it, visible or not, in order. */
fun View.all(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

/** The dialog on screen, else the activity's window. */
fun Activity.root() = dialog()?.window?.decorView ?: window.decorView

fun Activity.texts() = window.decorView.texts()
fun Activity.shows(text: String) = texts().any { it.contains(text) }

/** The visible views under a view, in order. */
fun View.shown(): List<View> = if (visibility != View.VISIBLE) emptyList() else
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).shown() } } ?: emptyList())

/**
 * Taps (with [hold], long-presses) the [n]th view that shows [text], or its nearest clickable
 * parent; exact texts first.
 */
fun View.tap(text: String, n: Int = 1, hold: Boolean = false) {
    val all = shown()
    val exact = all.filter { (it is TextView && it.text.toString().trim() == text) || it.contentDescription == text }
    val partial = all.filter { it is TextView && it.text.toString().contains(text) }
    // A row of a list (a choose dialog, a list screen) is clicked through its list.
    val targets = (exact + partial).mapNotNull { c ->
        generateSequence(c) { it.parent as? View }.firstOrNull { (if (hold) it.isLongClickable else it.isClickable) || it.parent is AdapterView<*> }
    }.distinct()
    val v = targets.getOrNull(n - 1) ?: throw AssertionError("no clickable \"$text\" #$n in ${texts()}")
    val list = v.parent as? AdapterView<*>
    when {
        hold -> v.performLongClick()
        !v.isClickable && list != null -> list.performItemClick(v, list.getPositionForView(v), 0)
        else -> v.performClick()
    }
}

fun Activity.tap(text: String) = root().tap(text)

/** The EditText of the [n]th labeled field [label], else of a field whose hint is [label]. */
fun View.field(label: String, n: Int = 1): EditText {
    val views = shown()
    val labeled = views.filter { it is TextView && it !is EditText && it.text.toString() == label && it.labelFor != View.NO_ID }
        .map { rootView.findViewById<EditText>(it.labelFor)!! }
    return (labeled + views.filter { it is EditText && it.hint?.toString() == label }).getOrNull(n - 1) as EditText?
        ?: throw AssertionError("no field \"$label\" #$n in ${texts()}")
}

fun Activity.type(label: String, value: String) = root().field(label).setText(value)

/** Flips the switch of a Kit switchRow by its title. */
fun Activity.flip(title: String) {
    val l = root().all().first { it is TextView && it.text.toString() == title }
    ((l.parent.parent as ViewGroup).getChildAt(1) as Switch).performClick()
}

/** The dialog on screen, if any. */
fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

/** Presses a dialog's button (positive by default). */
fun pressDialog(which: Int = AlertDialog.BUTTON_POSITIVE) {
    (dialog() as AlertDialog).getButton(which).performClick()
}

/** The text of the latest toast. */
fun toast(): String? = ShadowToast.getTextOfLatestToast()

fun json(s: String) = Json.parseToJsonElement(s)

/** The string value of key [k], unquoted. */
fun JsonObject.s(k: String) = this[k]?.toString()?.trim('"')
