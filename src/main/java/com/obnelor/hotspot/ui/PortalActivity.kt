/*
 * Lets the user set up the hotspot login portal of one router: they pick a catalog design or an
 * uploaded zip template, then a color, texts and login mode, preview the result in a WebView, and
 * install it or go back to the original. All screen state lives in mutable fields. Each change
 * rebuilds the whole screen through render, which reads those fields. refreshPreview asks the
 * server for preview URLs, and showPage loads the chosen one into a single reused WebView.
 * onCreate starts three independent loads, and the first preview fires only once both the catalog
 * and the state are present. Install and restore both reload the state afterwards, so the status
 * card follows the router.
 */
package com.obnelor.hotspot.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

import com.obnelor.hotspot.data.CustomPortal
import com.obnelor.hotspot.data.PortalCatalog
import com.obnelor.hotspot.data.PortalRequest
import com.obnelor.hotspot.data.PortalState

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Portal del hotspot: el cliente elige un diseño, un color, los textos y el WhatsApp,
 * ve la vista previa y lo pone en el MikroTik o vuelve al portal original.
 */
class PortalActivity : BaseActivity() {

    /**
     * Taken from the "router_id" extra, with 0 when it is absent, and passed unchanged to the
     * state, install and restore calls.
     */
    internal var routerId = 0

    private var catalog: PortalCatalog? = null
    private var state: PortalState? = null
    /**
     * The draft that is sent to preview and install. It is always replaced with a copy and never
     * changed in place.
     */
    internal var req = PortalRequest()
    /**
     * showPage treats any value other than "login" as the status page.
     */
    private var page = "login" // "login" | "status"

    /**
     * Only catalog and state load failures set this. render shows it with a retry, and the retry
     * clears it.
     */
    private var error: String? = null

    private var customs: List<CustomPortal> = emptyList()
    /**
     * Null until the first successful preview, so showPage does nothing before then.
     */
    private var preview: PortalPreviewUrls? = null // URLs absolutas de la vista previa
    /**
     * Created once in render and kept here, so the same WebView and the page it has loaded survive
     * every rebuild.
     */
    private var web: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        routerId = intent.getIntExtra("router_id", 0)
        setupBar("Portal del hotspot", "Página donde el cliente escribe su ficha")
        // The title defaults to the business name, or to empty when there is no account. loadState
        // replaces it if an installed portal reports its settings.
        req = req.copy(title = session.account?.businessName ?: "")
        render()
        loadCatalog()
        loadState()
        loadCustoms()
    }

    // The first preview waits for both the catalog and the state, so it shows the installed
    // portal rather than the draft. Whichever arrives last asks for it.
    private fun loadCatalog() = call({ it.portalCatalog() }, { error = it; render() }, {
        catalog = it
        render()
        if (state != null) refreshPreview()
    })

    private fun loadState() = call({ it.portalState(routerId) }, { error = it; render() }, { s ->
        state = s
        // Lo instalado manda sobre el borrador.
        s.settings?.takeIf { s.installed }?.let { req = it }
        // When the portal is not installed, or it reports no settings, req keeps the draft built
        // so far.
        render()
        if (catalog != null) refreshPreview()
    })

    // ---- Selección (vista previa automática) ----

    private fun set(change: (PortalRequest) -> PortalRequest) {
        req = change(req)
        render()
        refreshPreview()
    }

    /**
     * Preview failures only show a toast. They do not set error, which is kept for catalog and
     * state loading and shown with a retry.
     */
    private fun refreshPreview() = call({ it.portalPreview(req) }, {
        toast(it)
    }, { p ->
        preview = PortalPreviewUrls(api.absolute(p.login), api.absolute(p.status))
        showPage()
    })

    private fun showPage() {
        // The destructuring relies on PortalPreviewUrls being a data class, with login first and
        // status second.
        val (login, status) = preview ?: return
        web?.loadUrl(if (page == "login") login else status)
    }

    // ---- UI ----

    private fun render() {
        val body = newScrollBody()
        // Error (cargar el catálogo o el estado).
        error?.let {
            // The retry reloads the catalog only if it never arrived, but it always reloads the
            // state.
            body.errorBox(it) { error = null; if (catalog == null) loadCatalog(); loadState() }
        }
        val st = state
        when {
            st == null -> body.muted("Consultando el MikroTik...").margins(top = 12)
            !st.hasHotspot -> body.noticeBox(
                "Este MikroTik no tiene hotspot configurado. Cree el hotspot primero " +
                    "(IP > Hotspot > Hotspot Setup) y vuelva aquí.")
            else -> {
                // Estado actual del portal en el MikroTik.
                body.card {
                    title("Portal actual")
                    if (st.installed) {
                        statusLine("Portal de ObneLor instalado", C.ok)
                        muted("Sus clientes ya ven el diseño nuevo al conectarse al WiFi.")
                            .margins(start = 4)
                        linkButton("Volver al portal original", C.bad) { restore() }
                            .margins(start = 6)
                    } else {
                        statusLine("El original del MikroTik", C.muted)
                        // Directories are joined with ", ", and a blank one shows as "(interna)".
                        // For example, dirs "hotspot" and "" give "Carpeta: hotspot, (interna)."
                        muted("Carpeta: ${st.profiles.joinToString { it.dir.ifBlank { "(interna)" } }}. " +
                            "No se borra: puede volver a ella cuando quiera.").margins(start = 4)
                    }
                }.margins(top = 12)
            }
        }

        // Equipo conectado con una versión anterior: no sabe escribir en el MikroTik.
        if (st != null && !st.canWrite) {
            body.noticeBox(
                "Este equipo se conectó con una versión anterior. Para poner plantillas, " +
                    "actualice la conexión una vez (1 minuto, desde la red del MikroTik).",
                C.warn)
            body.outlineButton("Actualizar la conexión del equipo", icon = "refresh") {
                startActivity(Intent(this, DiscoverActivity::class.java).putExtra("router_id", routerId))
            }.margins(top = 12, start = 8)
        }

        // Diseño (piezas del catálogo + plantillas propias del taller).
        body.sectionHeader("Diseño")
        body.group {
            val designs = catalog?.designs
            if (designs != null) {
                designs.forEach { d ->
                    radioRow(d.name, d.description, null,
                        req.customId == null && req.design == d.key) {
                        // Clearing customId here is what switches the draft from a template back
                        // to a catalog design.
                        set { it.copy(design = d.key, customId = null) }
                    }
                }
            } else muted("Cargando...").margins(start = 10, top = 10, end = 12)
            // Plantillas propias (zip subidos por el taller): mantener pulsado = borrar.
            customs.forEach { cp ->
                radioRow("Propia: ${cp.name}",
                    "${cp.files} archivos · ${cp.size / 1024} KB · mantenga pulsado para borrar",
                    null, req.customId != null && req.customId == cp.id) {
                    set { it.copy(customId = cp.id) }
                }.setOnLongClickListener {
                    confirm("Borrar plantilla",
                        "Se borra \"${cp.name}\" del servidor. Los MikroTik que ya la usan " +
                            "la conservan hasta que instale otra.", "Borrar", true) {
                        call({ it.deleteCustomPortal(cp.id) }) {
                            // If the deleted template was the selected one, the draft falls back
                            // to the catalog design still held in req.design.
                            if (req.customId == cp.id) req = req.copy(customId = null)
                            toast("Plantilla borrada")
                            loadCustoms()
                            refreshPreview()
                        }
                    }
                    // Returning true consumes the long press, so the row's click does not also
                    // select the template.
                    true
                }
            }
        }.margins(top = 8)
        // Subir una propia (zip de login.html + media).
        body.outlineButton("Subir mi propia plantilla (.zip)", icon = "download") { pickZip() }
        body.muted("Un .zip con login.html (y sus imágenes o CSS). Si le faltan páginas, " +
            "se completan con el diseño y color elegidos.", 12f).margins(start = 6, top = 14, end = 4)

        // Color.
        body.sectionHeader("Color")
        // A width of -1 is MATCH_PARENT. The row is fixed at 52dp so the 40dp dots plus their 6dp
        // top margin fit.
        body.add(colorRow(), LinearLayout.LayoutParams(-1, dp(52))).margins(top = 14)

        // Textos y contacto + modo de ingreso.
        body.sectionHeader("Textos")
        body.card {
            // Text changes update req only, with no render and no preview.
            labeledField("Nombre que ven sus clientes", req.title).onText {
                req = req.copy(title = it)
            }
            labeledField("Mensaje de bienvenida", req.message,
                hint = "Escriba el código de su ficha para navegar.").onText {
                req = req.copy(message = it)
            }
            labeledField("WhatsApp para vender fichas (opcional)", req.whatsapp, TYPE_PHONE,
                hint = "+58 414 1234567").onText {
                req = req.copy(whatsapp = it)
            }
            switchRow("Mostrar precios de mis planes",
                "Toma los planes con precio de este MikroTik", req.showPrices) { on ->
                req = req.copy(showPrices = on)
                // The switch refreshes the preview but does not re-render the screen.
                refreshPreview()
            }
            label("Cómo entra el cliente", 14f, bold = true).margins(start = 8, top = 6)
            segmented(listOf("code" to "Solo el código", "userpass" to "Usuario y clave"),
                req.fields) { set { r -> r.copy(fields = it) } }
        }.margins(top = 14)

        // Vista previa (página + pestaña).
        body.sectionHeader("Vista previa",
            action = "Actualizar", actionIcon = "refresh") { refreshPreview() }
        body.segmented(listOf("login" to "Página de entrada", "status" to "Ya conectado"),
            page) { page = it; render(); showPage() }
        val wvHost = FrameLayout(this)
        wvHost.background = rounded(wvHost.context, C.surface2, 14)
        // JavaScript is off, so preview pages show without running scripts. A plain WebViewClient
        // keeps link navigation inside this WebView.
        val wv = web ?: WebView(this).apply {
                settings.javaScriptEnabled = false
                webViewClient = WebViewClient()
                contentDescription = "Vista previa del portal"
                web = this
            }
        // Un View solo cuelga de un padre: se suelta del anterior antes de engancharlo.
        (wv.parent as? ViewGroup)?.removeView(wv)
        wvHost.addView(wv, FrameLayout.LayoutParams(-1, -1))
        // The preview has a fixed 560dp height inside the scroll body.
        body.add(wvHost, LinearLayout.LayoutParams(-1, dp(560))).margins(start = 10)
        body.muted("Así la ven sus clientes en el teléfono (con datos de ejemplo).",
            12f).margins(start = 6, end = 4)

        body.space(90)
        setDock {
            primaryButton("Poner en el MikroTik", icon = "wifi") { install() }.weight(1f)
        }
    }

    /** Círculos de color del catálogo; el elegido lleva aro. */
    private fun colorRow(): View {
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        catalog?.colors?.forEach { c ->
            val selected = c.key == req.color
            val dot = View(this).apply {
                // The hex must be in a form Color.parseColor accepts, such as "#RRGGBB", otherwise
                // parseColor throws.
                background = rounded(context, Color.parseColor(c.hex), 22,
                    if (selected) C.text else null,
                    if (selected) 3 else 1)
                contentDescription = "Color ${c.name}" + if (selected) " (elegido)" else ""
                isClickable = true
                setOnClickListener { set { r -> r.copy(color = c.key) } }
            }
            row.addView(dot, LinearLayout.LayoutParams(dp(40), dp(40)).apply {
                marginEnd = dp(10); topMargin = dp(6)
            })
        }
        val scroll = HorizontalScrollView(this)
        scroll.isHorizontalScrollBarEnabled = false
        scroll.addView(row)
        return scroll
    }

    // ---- Acciones ----

    private fun install() {
        // Without a loaded state, install returns silently. The missing-hotspot case gets a toast
        // instead.
        val st = state ?: return
        if (!st.hasHotspot) { toast("Este MikroTik no tiene hotspot"); return }
        confirm("Poner el portal",
            "Se cambia la página de entrada del hotspot. Los clientes conectados no se " +
                "desconectan. Puede volver al portal original cuando quiera.", "Poner") {
            // Install failures open an alert instead of a toast, so the message stays until it is
            // dismissed.
            call({ it.installPortal(routerId, req) }, {
                alert("No se pudo poner el portal", it)
            }, {
                toast("Portal listo en el MikroTik")
                loadState()
            })
        }
    }

    private fun restore() = confirm("Volver al original",
        "El hotspot vuelve a usar su página anterior, tal como estaba.", "Volver") {
        // The only callback passed here is the success one.
        call({ it.restorePortal(routerId) }) {
            toast("Portal original restaurado")
            loadState()
        }
    }

    // Subir un .zip propio como plantilla del taller.
    private fun pickZip() {
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES,
                arrayOf("application/zip", "application/x-zip-compressed", "application/octet-stream"))
        @Suppress("DEPRECATION")
        startActivityForResult(i, REQ_ZIP)
    }

    @Deprecated("API de Activity")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result without data returns before the request code is checked.
        val uri = data?.data ?: return
        if (requestCode != REQ_ZIP || resultCode != RESULT_OK) return
        lateinit var fName: EditText
        formDialog("Subir plantilla", "Subir", {
            // The default name is the last path segment after its final '/', without ".zip", cut
            // to 40 characters. For example, "primary:Download/portal.zip" gives "portal".
            val guess = uri.lastPathSegment?.substringAfterLast('/')?.removeSuffix(".zip")?.take(40)
                ?: "Mi plantilla"
            fName = labeledField("Nombre", guess)
        }) {
            val n = fName.text.toString().trim()
            scope.launch {
                setBusy(true)
                try {
                    // The file is read on the IO dispatcher. A null stream becomes an exception
                    // that the catch below turns into an alert.
                    val bytes = withContext(Dispatchers.IO) {
                        contentResolver.openInputStream(uri)?.use { it.readBytes() }
                            ?: throw IllegalStateException("No se pudo leer el archivo")
                    }
                    val cp = api.uploadPortal(bytes, n)
                    setBusy(false)
                    toast("Plantilla \"${cp.name}\" lista")
                    // The uploaded template becomes the selection before customs reload, so the
                    // new radio row shows as checked.
                    req = req.copy(customId = cp.id)
                    loadCustoms()
                    refreshPreview()
                } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    setBusy(false)
                    alert("No se pudo subir", e.message ?: "Error inesperado")
                }
            }
            // The form callback returns true right away. The upload's result is reported later
            // through a toast or an alert.
            true
        }
    }

    /**
     * Failures are ignored, and customs keeps its previous list.
     */
    private fun loadCustoms() = call({ it.customPortals() }, {}, {
        customs = it
        render()
    })

    private data class PortalPreviewUrls(val login: String, val status: String)

    companion object {
        // The request code that onActivityResult checks to recognise the zip picker's result.
        private const val REQ_ZIP = 52
    }
}
