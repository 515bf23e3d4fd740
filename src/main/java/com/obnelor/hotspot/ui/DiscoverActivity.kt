/*
 * Walks the user through finding a RouterOS device on the local network, connecting to its API
 * with typed credentials, inspecting it and starting an installation, all on one screen that
 * render() rebuilds from fields. The view is picked from state: install progress when steps is
 * set, router details when facts is set, otherwise the search list. A broadcast scan starts in
 * onCreate and feeds the devices list. Tapping a device or the gateway opens a credentials dialog,
 * and a successful connect() fills creds and facts. The install button builds three Step rows and
 * passes them with the credentials to a suspend install routine, which can read the internal
 * fields.
 */
package com.obnelor.hotspot.ui

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import com.obnelor.hotspot.data.RouterDevice
import com.obnelor.hotspot.data.RouterUpdate
import com.obnelor.hotspot.mikrotik.MikrotikDevice
import com.obnelor.hotspot.mikrotik.MikrotikInstaller
import com.obnelor.hotspot.mikrotik.RouterFacts
import com.obnelor.hotspot.mikrotik.RouterOsApi
import com.obnelor.hotspot.util.Fmt
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DiscoverActivity : BaseActivity() {

    /**
     * Kept in creds only after connect() has inspected the router with it, so a failed attempt
     * leaves the earlier value in place.
     */
    internal data class Creds(val host: String, val port: Int, val user: String, val password: String)
    /**
     * state holds one of the PENDING..FAILED constants; state and detail are vars so a row can be
     * updated in place and redrawn without rebuilding steps.
     */
    internal data class Step(val title: String, var state: Int = PENDING, var detail: String = "")

    /**
     * Router id from the router_id extra: 0 means adding a new device, and a positive id means
     * installing onto a registered one, which changes titles, hides the name field and reuses that
     * id on the server.
     */
    private var existingId = 0
    private var existing: RouterDevice? = null

    /**
     * Guards startScan() against overlapping scans and switches the search button label.
     */
    internal var scanning = false
    private var scanJob: Job? = null
    internal val devices = mutableListOf<MikrotikDevice>()
    /**
     * IPv4 gateway of the default route, offered as its own card when no scanned device has that
     * address.
     */
    private var gateway: String? = null
    /**
     * Starts true so no warning flashes before readNetwork() runs; Ethernet counts as connected
     * too.
     */
    private var onWifi = true

    internal var creds: Creds? = null
    private var facts: RouterFacts? = null
    internal var steps: List<Step>? = null
    private var error: String? = null
    internal var done = false
    /**
     * Fallback list, replaced by the server's vpnTypes only when that list is non-empty.
     */
    private var enabledVpn = listOf("wireguard", "sstp", "openvpn")
    private var vpn = "wireguard"
    private var name = ""
    internal var installing = false
    /**
     * installedId and installedHost remember the router created by an earlier attempt, so a retry
     * against the same host does not create a second one.
     */
    internal var installedId = 0
    private var installedHost = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        existingId = intent.getIntExtra("router_id", 0)
        setupBar(if (existingId > 0) "Instalar en el MikroTik" else "Agregar equipo")
        readNetwork()
        render()
        // Errors are ignored here, so a failed fetch keeps the default VPN list.
        call({ fetchInfo(it) }, {}) { enabledVpn = it.vpnTypes.ifEmpty { enabledVpn }; render() }
        if (existingId > 0) {
            call({ it.router(existingId) }, { error = it; render() }) { existing = it; name = it.name; render() }
        }
        startScan()
    }

    /**
     * Cancelling runs the scan's finally block, which releases the multicast lock.
     */
    override fun onDestroy() { scanJob?.cancel(); super.onDestroy() }

    private fun readNetwork() {
        // Any failure is swallowed, leaving onWifi and gateway at their previous values.
        runCatching {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetwork
            val caps = cm.getNetworkCapabilities(net)
            onWifi = caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            // Takes the first default route whose gateway is IPv4; null when there is none.
            gateway = cm.getLinkProperties(net)?.routes
                ?.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }?.gateway?.hostAddress
        }
    }

    /**
     * Direcciones de broadcast IPv4 de la red activa (prefijos /8 a /30).
     * Cualquier fallo devuelve una lista vacía.
     */
    private fun broadcastTargets(): List<InetAddress> = runCatching {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val links = cm.getLinkProperties(cm.activeNetwork)?.linkAddresses.orEmpty()
        // Prefixes 8..30 keep the shift below between 2 and 24 bits and leave at least two host
        // bits.
        links.filter { it.address is Inet4Address && it.prefixLength in 8..30 }.map { link ->
            val bytes = link.address.address
            val ip = bytes.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
            // Masking to 32 bits drops what the Long shift pushes above bit 31; a /24 gives
            // 0xFFFFFF00.
            val mask = (0xFFFFFFFFL shl (32 - link.prefixLength)) and 0xFFFFFFFFL
            // Network bits plus all host bits set: 0xC0A8580A with a /24 gives 0xC0A858FF, that is
            // 192.168.88.255.
            val bcast = (ip and mask) or (mask.inv() and 0xFFFFFFFFL)
            // Writes the 32-bit value back high byte first.
            InetAddress.getByAddress(ByteArray(4) { i -> (bcast shr (24 - 8 * i)).toByte() })
        }
    }.getOrDefault(emptyList())

    private fun startScan() {
        if (scanning) return
        // readNetwork() again so a "search again" tap picks up a changed network.
        scanning = true; readNetwork(); render()
        scanJob = scope.launch {
            // Candado de multidifusión mientras dura la búsqueda por broadcast.
            val wifi = applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager
            // Non-reference-counted, so a single release frees it; if the lock cannot be created
            // the scan still runs without it.
            val lock = runCatching {
                wifi?.createMulticastLock("lumora-mndp")?.apply {
                    setReferenceCounted(false); acquire()
                }
            }.getOrNull()
            try {
                val targets = broadcastTargets()
                withContext(Dispatchers.IO) {
                    // Each device found is added on the UI scope, because render() reads the list there.
                    scanTargets(targets)
                }
            } catch (e: CancellationException) { throw e }
              catch (e: Exception) { error = "No se pudo buscar en la red: ${e.message}" }
            finally {
                runCatching { lock?.release() }
                scanning = false
                // Once creds is set the screen has moved past the search view, so the finished
                // scan does not rebuild it.
                if (creds == null) render()
            }
        }
    }

    internal fun render() {
        val box = newScrollBody()
        // The error box sits above whichever view follows; render() never clears error itself.
        error?.let { box.errorBox(it) }
        when {
            steps != null -> renderInstall()
            facts != null -> renderFacts(facts!!)
            else -> renderSearch()
        }
    }

    private fun renderSearch() {
        body.card {
            title("1. Buscar su MikroTik")
            muted("Conecte este teléfono al WiFi o a la red LAN del MikroTik (no a la red del hotspot) y toque el equipo cuando aparezca.")
            if (!onWifi) {
                label("El teléfono no está conectado a un WiFi. Conéctese al WiFi del MikroTik.", 13f, C.warn)
            }
        }
        body.primaryButton(if (scanning) "Buscando equipos..." else "Buscar de nuevo") {
            if (!scanning) startScan()
        }.margins(bottom = 12)

        // The empty message appears only after the scan ends, not while it is running.
        if (devices.isEmpty() && !scanning) {
            body.empty("No apareció ningún MikroTik.\nPruebe con la puerta de enlace o escriba la IP.")
        }
        for (d in devices) body.card({ askCredentials(d.ip, RouterOsApi.DEFAULT_PORT, d.identity) }) {
            row {
                label(d.identity.ifBlank { "MikroTik" }, 17f, bold = true, maxLines = 1).weight(1f)
                pill(d.ip, C.primary)
            }
            // Blank parts are dropped before joining, e.g. version and board only gives "RouterOS
            // x  |  board".
            muted(listOf(
                if (d.version.isNotBlank()) "RouterOS ${d.shortVersion}" else null,
                d.board.ifBlank { null }, d.mac.ifBlank { null },
            ).filterNotNull().joinToString("  |  "))
        }
        // Shown only when the gateway is not already one of the listed devices.
        gateway?.takeIf { g -> devices.none { it.ip == g } }?.let { g ->
            body.card({ askCredentials(g, RouterOsApi.DEFAULT_PORT, "") }) {
                label("Puerta de enlace de su red: $g", 15f, bold = true)
                muted("Normalmente es el MikroTik. Toque para conectar.")
            }
        }
        body.outlineButton("Escribir la IP a mano") { askCredentials("", RouterOsApi.DEFAULT_PORT, "") }.margins(bottom = 8)
        body.linkButton(if (existingId > 0) "Prefiero pegar el script en Winbox"
            else "Prefiero copiar el script en Winbox", C.muted) {
            // For a new device this opens the manual script screen; for an existing one it just
            // closes.
            if (existingId <= 0) startActivity(Intent(this, AddRouterActivity::class.java))
            finish()
        }
    }

    private fun askCredentials(host: String, port: Int, title: String) {
        // lateinit because the fields are created inside the builder lambda and read later in the
        // confirm lambda.
        lateinit var fHost: EditText; lateinit var fPort: EditText
        lateinit var fUser: EditText; lateinit var fPass: EditText
        formDialog(title.ifBlank { "Conectar al MikroTik" }, "Conectar", {
            fHost = labeledField("IP del MikroTik", host, hint = "Ej: 192.168.88.1")
            // Reuses the user of the last accepted credentials, else admin; the password always
            // starts blank.
            fUser = labeledField("Usuario del MikroTik", creds?.user ?: "admin")
            fPass = labeledField("Contraseña del MikroTik", "",
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
                help = "Se usa solo en este teléfono para instalar. No se guarda ni se envía al servidor.")
            fPort = labeledField("Puerto API", port.toString(), InputType.TYPE_CLASS_NUMBER,
                help = "Normalmente 8728")
        }) {
            val h = fHost.text.toString().trim()
            // An empty host marks the field and returns false without connecting.
            if (h.isEmpty()) { fHost.error = "Escriba la IP"; return@formDialog false }
            // A blank or non-numeric port falls back to the default API port.
            val p = fPort.text.toString().trim().toIntOrNull() ?: RouterOsApi.DEFAULT_PORT
            val u = fUser.text.toString().trim().ifEmpty { "admin" }
            val pw = fPass.text.toString()
            connect(Creds(h, p, u, pw))
            true
        }
    }

    /**
     * work runs on the IO dispatcher and the callbacks on scope; busy is cleared before either
     * callback, and a null message becomes "Error inesperado".
     */
    private fun <T> bg(work: () -> T, onError: (String) -> Unit, onOk: (T) -> Unit) {
        scope.launch {
            setBusy(true)
            try { val r = withContext(Dispatchers.IO) { work() }; setBusy(false); onOk(r) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { setBusy(false); onError(e.message ?: "Error inesperado") }
        }
    }

    private fun connect(c: Creds) {
        error = null; scanning = false; render()
        // use closes the API connection as soon as inspect returns or throws.
        bg({ RouterOsApi.connect(c.host, c.port, c.user, c.password).use { MikrotikInstaller.inspect(it, c.host) } },
            { error = it; render() }) { f ->
            creds = c; facts = f
            // Only new devices take their name from the router identity; a registered device keeps
            // its stored name.
            if (existingId == 0) name = f.identity.ifBlank { "MikroTik ${c.host}" }
            // The chosen VPN resets to the recommendation for this RouterOS major version on every
            // connect.
            vpn = MikrotikInstaller.recommendedVpn(f.major, enabledVpn)
            render()
        }
    }

    private fun renderFacts(f: RouterFacts) {
        body.card {
            title("2. Equipo encontrado")
            label(f.identity.ifBlank { f.host }, 17f, bold = true)
            infoRow("IP", f.host)
            infoRow("RouterOS", f.shortVersion)
            if (f.board.isNotBlank()) infoRow("Modelo", f.board)
            infoRow("Hotspot", if (f.hotspots.isEmpty()) "No configurado" else f.hotspots.joinToString(", "),
                if (f.hotspots.isEmpty()) C.warn else C.ok)
        }
        if (f.hotspots.isEmpty()) {
            body.noticeBox("Este MikroTik aún no tiene hotspot. Puede instalar igual; para vender fichas debe crear el hotspot (IP > Hotspot > Hotspot Setup) o pedir ayuda a su proveedor.")
        }
        if (f.alreadyInstalled) {
            body.noticeBox("Este MikroTik ya tenía Lumora. Se reemplaza la conexión anterior; sus planes y fichas no se tocan.",
                C.primary)
        }
        body.card {
            title("3. Instalar")
            lateinit var fName: EditText
            // fName is only assigned for new devices, and every later read sits behind the same
            // existingId == 0 check.
            if (existingId == 0) {
                fName = labeledField("Nombre del equipo en la app", name, hint = "Ej: Torre Centro")
                // render() rebuilds this field from name, so the text is copied back on focus
                // change, chip tap and install tap.
                fName.setOnFocusChangeListener { _, _ -> name = fName.text.toString() }
            } else label("Equipo: ${existing?.name ?: name}", 15f, bold = true)
            label("Conexión VPN", 14f, bold = true).margins(top = 6)
            chips(
                enabledVpn.filter { !(it == "wireguard" && f.major < 7) }
                    .map { it to (Fmt.vpnName(it) +
                        (if (it == MikrotikInstaller.recommendedVpn(f.major, enabledVpn)) " (recomendado)" else "")) },
                vpn) {
                if (existingId == 0) name = fName.text.toString()
                vpn = it; render()
            }
            muted("Todo lo que se agrega queda marcado LUMORA. No se cambia su hotspot, su red ni sus usuarios.")
            space(6)
            primaryButton("Instalar en este MikroTik") {
                if (existingId == 0) name = fName.text.toString().trim()
                if (existingId == 0 && name.isEmpty()) { fName.error = "Escriba un nombre"; return@primaryButton }
                install()
            }
        }
        // Clearing facts and creds returns to the search view; the scanned list is kept.
        body.linkButton("Elegir otro equipo", C.muted) { facts = null; creds = null; error = null; render() }
    }

    private fun install() {
        // Ignores taps while an install is running, and does nothing without accepted credentials.
        if (installing) return
        val c = creds ?: return
        installing = true; done = false; error = null
        val sRegister = Step(if (existingId > 0) "Preparar equipo en el servidor" else "Registrar el equipo en el servidor")
        val sScript = Step("Instalar en el MikroTik")
        val sWait = Step("Esperar la conexión VPN")
        // Fresh Step rows on every attempt, so a retry starts from all PENDING.
        steps = listOf(sRegister, sScript, sWait)
        render()
        scope.launch { install(this@DiscoverActivity, sRegister, sScript, sWait, c) }
    }

    /**
     * Returns the server id to install against, choosing among three cases: a registered device, a
     * retry against the same host, or a new device.
     */
    internal suspend fun registerOnServer(): Int {
        if (existingId > 0) {
            // Fetches the router only when it was not loaded in onCreate, and updates the VPN only
            // when it differs.
            val current = existing ?: api.router(existingId)
            if (current.vpnType != vpn) existing = api.changeVpn(existingId, vpn)
            return existingId
        }
        val host = creds?.host ?: ""
        // Reutiliza el equipo registrado en un intento anterior con el mismo host.
        if (installedId > 0 && installedHost == host) {
            val cur = api.router(installedId)
            if (cur.vpnType != vpn) api.changeVpn(installedId, vpn)
            // A blank name never overwrites the stored one.
            if (cur.name != name && name.isNotBlank()) api.updateRouter(installedId, RouterUpdate(name))
            return installedId
        }
        val created = api.createRouter(name, vpn)
        installedId = created.id; installedHost = host
        return installedId
    }

    private fun renderInstall() {
        body.card {
            title(if (done) "Equipo conectado" else "Instalando...")
            for (s in steps.orEmpty()) {
                val (icon, color) = when (s.state) {
                    RUNNING -> "[...]" to C.primary
                    OK -> "[OK]" to C.ok
                    FAILED -> "[X]" to C.bad
                    else -> "[ ]" to C.muted
                }
                row {
                    label(icon, 14f, color, bold = true)
                    label(s.title, 15f,
                        if (s.state == PENDING) C.muted else C.text,
                        bold = s.state == RUNNING).weight(1f)
                }
                if (s.detail.isNotBlank()) muted(s.detail).margins(bottom = 6)
            }
        }
        // When done, "Ir al equipo" opens the device with installedId and closes this screen.
        if (done) {
            body.noticeBox("Listo. El borrado automático de fichas se instala solo. Ahora cree sus planes y genere fichas.",
                C.ok)
            body.primaryButton("Ir al equipo") {
                startActivity(Intent(this, RouterActivity::class.java).putExtra(RouterActivity.EXTRA_ID, installedId))
                finish()
            }
            return
        }
        // Retry and back show only after a run has stopped without finishing; back clears steps,
        // so the facts view returns.
        if (!installing) {
            body.primaryButton("Reintentar") { install() }.margins(bottom = 8)
            body.outlineButton("Volver") { steps = null; render() }
        }
    }

    /**
     * Step states, in order: waiting, running, succeeded, failed.
     */
    companion object { internal const val PENDING = 0; internal const val RUNNING = 1; internal const val OK = 2; internal const val FAILED = 3 }
}
