/*
 * Builds a common screen frame for activities. onCreate stacks five areas from top to bottom: a
 * top bar, a 2dp progress strip, a content area, an action dock and a bottom tab bar. Subclasses
 * fill these areas through setupBar, newScrollBody, setDock, showFab and bottomNav. Network work
 * goes through call, which launches on the activity's MainScope and counts open requests with
 * setBusy to drive the strip. call sends failures to a callback or a toast, and a 402 ApiException
 * also opens a one-time renewal prompt. Subclasses must run super.onCreate before touching any of
 * the lateinit views.
 */
package com.obnelor.hotspot.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.obnelor.hotspot.App
import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.ApiException
import com.obnelor.hotspot.data.Session
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Shell reutilizable: barra superior (botón «volver», título, subtítulo y menú «⋮»),
 * indicador de progreso, contenido, dock de acciones y tab bar inferior.
 */
abstract class BaseActivity : Activity() {

    /**
     * These views are assigned only inside onCreate, so reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var backBtn: ImageView
    private lateinit var menuBtn: ImageView
    private lateinit var progress: ProgressBar
    protected lateinit var content: FrameLayout
    protected lateinit var body: LinearLayout
    private lateinit var dockHolder: FrameLayout
    private lateinit var navHolder: FrameLayout
    private lateinit var barEnd: FrameLayout
    private lateinit var topBar: LinearLayout

    /**
     * MainScope runs on the main dispatcher, so call's onOk and onError callbacks run on the UI
     * thread. onDestroy cancels the scope.
     */
    val scope = MainScope()
    /**
     * Each getter casts application to App, so the app's declared application class must be App or
     * this throws ClassCastException.
     */
    val api: Api get() = (application as App).api
    val session: Session get() = (application as App).session
    val app: App get() = application as App

    /**
     * Counts overlapping requests. If two calls start, the count is 2; when one finishes it drops
     * to 1 and the strip stays visible until the other ends.
     */
    private var busyCount = 0
    /**
     * Kept per activity instance, so each screen shows the expired-plan prompt at most once.
     */
    private var expiredShown = false
    /**
     * The setter writes menuBtn, so it can only be assigned after onCreate. An empty list hides
     * the ⋮ button.
     */
    protected var menuActions: List<MenuAction> = emptyList()
        set(v) { field = v; menuBtn.visibility = if (v.isEmpty()) View.GONE else View.VISIBLE }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so that it applies to the window being
        // created.
        setTheme(Themes.current.themeRes)
        super.onCreate(savedInstanceState)
        window.statusBarColor = C.bg
        window.navigationBarColor = C.bar

        // The order of the add calls below decides the vertical stacking: bar, progress, content,
        // dock, nav.
        val root = vbox {
            setBackgroundColor(C.bg)

            // --- Barra superior -------------------------------------------------
            topBar = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(6), dp(6), dp(6), dp(6))
                minimumHeight = dp(60)
            }

            backBtn = ImageView(context).apply {
                setImageDrawable(context.icon("back", C.text))
                scaleType = ImageView.ScaleType.CENTER
                background = ripple(context, rounded(context, 0, 24))
                setOnClickListener { finish() }
                contentDescription = "Volver"
            }
            topBar.addView(backBtn, LinearLayout.LayoutParams(dp(44), dp(44)))

            // Bloque de título apilado: pantalla (grande) + contexto (chico).
            val titles = this@BaseActivity.vbox { setPadding(dp(6), 0, dp(6), 0) }
            titleView = TextView(context).apply {
                setTextColor(C.text)
                typeface = Fonts.semibold
                textSize = 19f
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            subtitleView = TextView(context).apply {
                setTextColor(C.muted)
                typeface = Fonts.regular
                textSize = 12.5f
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                visibility = View.GONE
            }
            titles.addView(titleView)
            titles.addView(subtitleView)
            // Width 0 with weight 1 gives the titles all the leftover width, which keeps barEnd
            // and the menu at the right edge while long titles ellipsize.
            topBar.addView(titles, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            // Contenedor para acciones a la derecha del título.
            barEnd = FrameLayout(context)
            topBar.addView(barEnd, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

            menuBtn = ImageView(context).apply {
                setImageDrawable(context.icon("dots", C.muted))
                scaleType = ImageView.ScaleType.CENTER
                background = ripple(context, rounded(context, 0, 24))
                visibility = View.GONE
                contentDescription = "Más opciones"
                setOnClickListener { showMenu(it) }
            }
            topBar.addView(menuBtn, LinearLayout.LayoutParams(dp(44), dp(44)))
            add(topBar)

            // Indicador de progreso (debajo de la barra).
            progress = this@BaseActivity.progressBar()
            add(progress, LinearLayout.LayoutParams(-1, dp(2)))
            // INVISIBLE rather than GONE keeps the 2dp row reserved, so the content does not jump
            // when busy state toggles.
            progress.visibility = View.INVISIBLE

            // --- Contenido ------------------------------------------------------
            content = FrameLayout(context)
            // Height 0 with weight 1 lets the content take whatever height the bar, dock and nav
            // leave over.
            add(content, LinearLayout.LayoutParams(-1, 0, 1f))

            // --- Dock de acciones pegado al fondo -------------------------------
            dockHolder = FrameLayout(context)
            // The dock and nav holders stay empty, and so take no space, until setDock or
            // bottomNav fills them.
            add(dockHolder)

            // --- Tab bar inferior ----------------------------------------------
            navHolder = FrameLayout(context)
            add(navHolder)
        }
        setContentView(root)
    }

    override fun onDestroy() {
        // Cancelling first stops coroutines from call before the activity tears down, so no
        // callback touches destroyed views.
        scope.cancel()
        super.onDestroy()
    }

    fun copy(label: String, text: String) {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(this, "Copiado", Toast.LENGTH_SHORT).show()
    }

    fun shareText(subject: String, text: String) {
        val i = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // createChooser always shows the app picker, titled with the subject, instead of opening a
        // default app.
        startActivity(Intent.createChooser(i, subject))
    }

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    /** Configura la barra superior.
     *  [back]=false oculta el botón volver y amplía el margen izquierdo del título.
     *  [title] es el nombre de la pantalla; [subtitle] el contexto en una
     *  segunda línea. [large] agranda el título y el relleno vertical de la barra. */
    fun setupBar(title: String, subtitle: String? = null, back: Boolean = true, large: Boolean = false) {
        // Every call resets every part of the bar, so repeated calls do not stack. For example,
        // large=true gives a 26sp bold title, a 13.5sp subtitle and bar padding of 14dp top and
        // 10dp bottom.
        titleView.text = title
        titleView.textSize = if (large) 26f else 19f
        titleView.typeface = if (large) Fonts.bold else Fonts.semibold
        subtitleView.text = subtitle ?: ""
        subtitleView.textSize = if (large) 13.5f else 12.5f
        subtitleView.visibility = if (subtitle.isNullOrBlank()) View.GONE else View.VISIBLE
        backBtn.visibility = if (back) View.VISIBLE else View.GONE
        (titleView.parent as View).setPadding(dp(if (back) 6 else 12), 0, dp(6), 0)
        topBar.setPadding(dp(6), dp(if (large) 14 else 6), dp(6), dp(if (large) 10 else 6))
    }

    /** Oculta por completo la barra. */
    protected fun hideTopBar() { topBar.visibility = View.GONE }

    /** Coloca una vista a la derecha del título (antes del menú ⋮). */
    protected fun setBarEnd(v: View?) {
        // Only one end view is kept at a time, and passing null just clears it.
        barEnd.removeAllViews()
        if (v != null) barEnd.addView(v)
    }

    private fun showMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        // Each item's id is its index in menuActions, and the click handler uses that id to look
        // up the action. If the list is replaced with a shorter one while the popup is open,
        // getOrNull returns null and the click does nothing.
        menuActions.forEachIndexed { idx, a -> popup.menu.add(0, idx, idx, a.title) }
        popup.setOnMenuItemClickListener {
            menuActions.getOrNull(it.itemId)?.onClick?.invoke()
            true
        }
        popup.show()
    }

    /** Reemplaza el contenido con un cuerpo scrollable y lo devuelve. */
    protected fun newScrollBody(padding: Number = 16): LinearLayout {
        // Clearing content also removes any FAB added by showFab, so showFab must be called after
        // this.
        content.removeAllViews()
        val sv = ScrollView(this).apply { isFillViewport = true; isVerticalScrollBarEnabled = false }
        body = vbox(padding)
        // These explicit paddings replace whatever vbox applied, with a fixed 4dp top.
        body.setPadding(dp(padding), dp(4), dp(padding), dp(padding))
        sv.addView(body)
        content.addView(sv)
        return body
    }

    /** Reemplaza el contenido con una vista arbitraria. */
    protected fun replaceContent(v: View) {
        // Like newScrollBody, this also drops any FAB that was in content.
        content.removeAllViews()
        content.addView(v)
    }

    /**
     * Dock de acciones fijo al fondo: una fila horizontal con un separador arriba.
     * [build] recibe la fila; con null se quita el dock.
     */
    protected fun setDock(build: (LinearLayout.() -> Unit)?) {
        dockHolder.removeAllViews()
        if (build == null) return
        val dock = vbox(0) {
            // Separador superior.
            val divider = View(context).apply { setBackgroundColor(C.line) }
            addView(divider, LinearLayout.LayoutParams(-1, 1))
            // build runs on the inner row, not on the outer box, so the views it adds sit side by
            // side below the divider.
            build(row(spacing = 10) {
                setPadding(dp(16), dp(12), dp(16), dp(14))
            })
            setBackgroundColor(C.bar)
        }
        dockHolder.addView(dock)
    }

    /** FAB extendido (píldora) en la esquina inferior del contenido. */
    protected fun showFab(text: String, icon: String, onClick: () -> Unit) {
        val fab = Button(this).apply {
            isAllCaps = false
            textSize = 15f
            typeface = Fonts.semibold
            // Removing the Button's default state animator keeps its elevation fixed at 6dp when
            // pressed.
            stateListAnimator = null
            setText(context.withIcon(icon, text, C.onPrimary))
            setTextColor(C.onPrimary)
            background = ripple(context, rounded(context, C.primary, 14), 0x33FFFFFF)
            setPadding(dp(18), 0, dp(20), 0)
            elevation = dp(6).toFloat()
            setOnClickListener { onClick() }
        }
        // Added to the content FrameLayout after the body, so it draws above the content at the
        // bottom-right, 16dp in from the edges. Each call adds another button.
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(52), Gravity.END or Gravity.BOTTOM)
        lp.setMargins(0, 0, dp(16), dp(16))
        content.addView(fab, lp)
    }

    /** Destinos de las tabs del bottom nav. */
    enum class Tab { INICIO, REPORTES, CLIENTES, AJUSTES }

    /** Tab de navegación global inferior. [current] marca la activa (no navegable).
     *  «Clientes» solo aparece para superadmin. Cada ítem lleva icono + etiqueta;
     *  la activa va en color primario, las demás en muted atenuado hacia el fondo de la barra. */
    protected fun bottomNav(current: Tab) {
        navHolder.removeAllViews()
        // A null account counts as not superadmin, so the Clientes tab is hidden.
        val isSuper = session.account?.isSuperAdmin == true
        // Each entry holds (tab, icon name, label), and the list order is the left-to-right order
        // of the cells.
        val items = mutableListOf(
            Triple(Tab.INICIO, "home", "Inicio"),
            Triple(Tab.REPORTES, "chart", "Reportes")
        )
        if (isSuper) items += Triple(Tab.CLIENTES, "team", "Clientes")
        items += Triple(Tab.AJUSTES, "gear", "Ajustes")

        val nav = vbox(0) {
            setBackgroundColor(C.bar)
            // Separador superior.
            val div = View(context).apply { setBackgroundColor(C.line) }
            addView(div, LinearLayout.LayoutParams(-1, 1))
            val row = LinearLayout(context)
            row.orientation = LinearLayout.HORIZONTAL
            for ((tab, ic, label) in items) {
                val active = tab == current
                // Only the current tab uses C.primary. The other tabs use a color blended from
                // C.muted and C.bar.
                val color = if (active) C.primary else blend(C.muted, C.bar, 0.8f)
                val cell = this@BaseActivity.vbox(0) {
                    gravity = Gravity.CENTER
                    setPadding(0, dp(9), 0, dp(10))
                    val image = ImageView(context).apply { setImageDrawable(context.icon(ic, color)) }
                    add(image, LinearLayout.LayoutParams(dp(22), dp(22)))
                    val caption = TextView(context).apply {
                        setText(label)
                        textSize = 11.5f
                        setTextColor(color)
                        typeface = Fonts.medium
                        gravity = Gravity.CENTER
                    }
                    add(caption).margins(4)
                    background = ripple(context, ColorDrawable(Color.TRANSPARENT))
                    isClickable = true
                    // active is captured for each cell, so tapping the current tab does nothing.
                    setOnClickListener { if (!active) goTab(tab) }
                }
                // Width 0 with equal weight splits the row evenly across the three or four cells.
                row.addView(cell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            addView(row)
        }
        navHolder.addView(nav)
    }

    private fun goTab(tab: Tab) {
        val cls = when (tab) {
            Tab.INICIO -> HomeActivity::class.java
            Tab.REPORTES -> ReportsActivity::class.java
            Tab.CLIENTES -> AdminActivity::class.java
            Tab.AJUSTES -> SettingsActivity::class.java
        }
        // For Inicio, CLEAR_TOP with SINGLE_TOP brings back an existing HomeActivity and clears
        // the screens above it instead of stacking a new one. Any screen that is not HomeActivity
        // finishes itself after switching tabs, so back returns to Home rather than walking
        // through visited tabs.
        if (tab == Tab.INICIO) {
            startActivity(Intent(this, cls).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            if (this !is HomeActivity) finish()
        } else {
            startActivity(Intent(this, cls))
            if (this !is HomeActivity) finish()
        }
        // Zero animation resources make the tab switch instant.
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    fun setBusy(b: Boolean) {
        // The floor at 0 stops an extra setBusy(false) from pushing the count negative. For
        // example, from 0, false keeps 0, and the next true shows the strip at once.
        busyCount = (busyCount + if (b) 1 else -1).coerceAtLeast(0)
        progress.visibility = if (busyCount > 0) View.VISIBLE else View.INVISIBLE
    }

    val isBusy: Boolean get() = busyCount > 0

    fun <T> call(
        block: suspend (Api) -> T,
        onError: ((String) -> Unit)? = null,
        onOk: (T) -> Unit
    ): Job = scope.launch {
        setBusy(true)
        try {
            val r = block(api)
            setBusy(false)
            onOk(r)
        } catch (e: CancellationException) {
            setBusy(false)
            throw e
        } catch (e: Exception) {
            setBusy(false)
            val msg = e.message ?: "Error inesperado"
            // With a 402 and no onError, only the prompt appears and the toast is skipped. With
            // onError given, both the prompt and onError run.
            val expired = e is ApiException && e.code == 402
            if (expired) planExpired(msg)
            if (onError != null) onError(msg)
            else if (!expired) toast(msg)
        }
    }

    /** Si el servidor responde 402, el plan venció: avisar una vez y ofrecer
     *  renovarlo en la pantalla de facturación. */
    private fun planExpired(msg: String) {
        // The prompt is skipped if it was already shown here, if the activity is finishing, or if
        // this screen is BillingActivity itself.
        if (expiredShown || isFinishing || this is BillingActivity) return
        expiredShown = true
        // The lambda given to confirm opens BillingActivity.
        confirm("Plan vencido", msg, "Renovar plan") {
            startActivity(Intent(this, BillingActivity::class.java))
        }
    }
}
