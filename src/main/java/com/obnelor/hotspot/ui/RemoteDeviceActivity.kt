/*
 * Shows one authorized remote VPN device and lets the user install, save, share or remove its
 * connection profile. onCreate loads a RemoteConfig by id; the load callbacks store either the
 * config or an error and then call render, which rebuilds the whole screen from those two fields.
 * Share and open write the config text to a cache file and hand it to other apps through
 * FileShareProvider with a read grant. Save goes through the system document picker, and
 * onActivityResult writes the bytes to the chosen location.
 */
package com.obnelor.hotspot.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import com.obnelor.hotspot.data.RemoteConfig
import com.obnelor.hotspot.print.FileShareProvider
import com.obnelor.hotspot.util.Fmt
import java.io.File

/** Un dispositivo autorizado: su archivo de conexión y cómo usarlo. */
class RemoteDeviceActivity : BaseActivity() {

    companion object {
        const val EXTRA_ID = "remote_client_id"
        /**
         * Request code that onActivityResult checks to recognize the result of the save picker.
         */
        private const val REQ_SAVE = 7401
    }

    /**
     * cfg and error are only set by the load callbacks, and each assignment is followed by render
     * so the screen matches them.
     */
    private var cfg: RemoteConfig? = null
    private var error: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupBar("Dispositivo", null); menuActions = listOf(MenuAction("Quitar dispositivo") { remove() })
        // A missing extra yields 0, and that id is still requested.
        val id = intent.getIntExtra(EXTRA_ID, 0)
        // On error cfg stays null, so the menu's remove action does nothing.
        call({ it.remoteConfig(id) }, { error = it; render() }) { cfg = it; render() }
    }

    /** Archivo temporal en el caché, listo para compartir o abrir. */
    private fun file(c: RemoteConfig): File {
        val dir = File(cacheDir, "vpn").apply { mkdirs() }
        // The folder is emptied before every write, so only the most recent profile file stays in
        // the cache.
        dir.listFiles()?.forEach { it.delete() }
        val f = File(dir, c.filename)
        // Each call rewrites the file, so every share or open tap sends a fresh copy of the
        // current config.
        f.writeText(c.config)
        return f
    }

    private fun render() {
        val body = newScrollBody()
        error?.let { body.errorBox(it) }
        // With both fields null this is the loading state. After an error only the error box is
        // shown, and no content is drawn until cfg is set.
        val c = cfg ?: run { if (error == null) body.muted("Cargando..."); return }
        // The generic bar title from onCreate is replaced by the device name, and the subtitle
        // joins the formatted kind with the tunnel IP.
        setupBar(c.name, "${Fmt.vpnName(c.kind)} · ${c.tunnelIp}")
        // Any kind other than exactly "wireguard" gets the OpenVPN steps, the open label, the MIME
        // type and the credentials card.
        val isWg = c.kind == "wireguard"

        // Guía de instalación
        body.card {
            label("Cómo conectarse", 16f, bold = true).margins(top = 8)
            val pasos = if (isWg) listOf(
                "Instale la app WireGuard (Play Store; en PC desde wireguard.com).",
                "Toque \"Guardar archivo\" y guárdelo en Descargas.",
                "En WireGuard toque + › Importar desde archivo y elija ${c.filename}.",
                "Encienda el túnel. Listo: entre a sus equipos por su IP.",
            ) else listOf(
                "Instale OpenVPN Connect (Play Store; en PC desde openvpn.net).",
                "Toque \"Abrir en la app VPN\" (o guarde el archivo e impórtelo).",
                "Usuario y contraseña: los de abajo.",
                "Conéctese. Listo: entre a sus equipos por su IP.",
            )
            // Steps are numbered from 1, so index 0 is labeled "1".
            pasos.forEachIndexed { i, p ->
                row(spacing = 10) {
                    label("${i + 1}", 14f, C.primary, true)
                    label(p, 14f).weight(1f)
                }.margins(top = 6)
            }
        }

        body.row(spacing = 10) {
            primaryButton("Guardar archivo", icon = "download") { save(c) }.weight(1f)
            outlineButton("Compartir", icon = "share") { share(c) }.weight(1f)
        }.margins(top = 8)
        body.outlineButton(if (isWg) "Abrir en WireGuard" else "Abrir en la app VPN", icon = "lock") { open(c) }

        if (!isWg) body.card {
            title("Datos de ingreso")
            row(spacing = 8) {
                label("Usuario", 13.5f, C.muted).weight(0.8f)
                label(c.username, 15f, mono = true).weight(1.6f)
                iconButton("copy", C.muted, 36) { copy("Usuario", c.username) }
            }
            row(spacing = 8) {
                label("Contraseña", 13.5f, C.muted).weight(0.8f)
                label(c.password, 15f, mono = true).weight(1.6f)
                iconButton("copy", C.muted, 36) { copy("Contraseña", c.password) }
            }
        }

        if (isWg) body.card {
            title("Código QR")
            muted("Para configurar OTRO teléfono: en su app WireGuard toque + › Escanear código QR.", 12.5f).margins(top = 10)
            // The QR code encodes the full config text. -1 and -2 are MATCH_PARENT width and
            // WRAP_CONTENT height.
            add(QrView(context, c.config), LinearLayout.LayoutParams(-1, -2))
        }

        body.noticeBox("Este archivo es la llave de acceso a sus equipos. No lo comparta con nadie más. " +
            "Si lo pierde o se lo roban, quite el dispositivo y cree otro.", C.warn)
    }

    private fun share(c: RemoteConfig) {
        val uri = FileShareProvider.uriFor(this, file(c))
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
            type = "application/octet-stream"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The grant lets the receiving app read the content URI without any storage permission
            // of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }, "Enviar ${c.filename}"))
    }

    private fun open(c: RemoteConfig) {
        val uri = FileShareProvider.uriFor(this, file(c))
        // The MIME type decides which installed VPN app can accept ACTION_VIEW for this file.
        val type = if (c.kind == "wireguard") "application/octet-stream" else "application/x-openvpn-profile"
        try {
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: ActivityNotFoundException) {
            alert("Falta la app", if (c.kind == "wireguard")
                "Instale WireGuard desde la Play Store y vuelva a intentar, o use \"Guardar archivo\" e impórtelo desde la app."
            else "Instale OpenVPN Connect desde la Play Store.")
        }
    }

    private fun save(c: RemoteConfig) {
        // The picker proposes the profile's filename, and its result comes back with REQ_SAVE.
        startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, c.filename), REQ_SAVE)
    }

    @Deprecated("API de Activity")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The method returns silently when there is no URI, no loaded config, a different request
        // code, or a cancelled picker.
        val uri = data?.data ?: return
        val c = cfg ?: return
        if (requestCode != REQ_SAVE || resultCode != RESULT_OK) return
        // Exceptions from opening or writing the stream are caught and shown with their message.
        runCatching { contentResolver.openOutputStream(uri)?.use { it.write(c.config.toByteArray()) } }
            .onSuccess { toast("Archivo guardado. Ahora impórtelo en la app ${if (c.kind == "wireguard") "WireGuard" else "OpenVPN"}.") }
            .onFailure { toast("No se pudo guardar: ${it.message}") }
    }

    private fun remove() {
        val c = cfg ?: return
        confirm("Quitar ${c.name}", "Esta VPN deja de funcionar de inmediato. Úselo si perdió el teléfono.", "Quitar", danger = true) {
            // The screen closes only after the delete call succeeds.
            call({ it.deleteRemoteClient(c.id) }) { toast("Dispositivo quitado"); finish() }
        }
    }
}
