/*
 * Offers a newer release and updates the app by downloading its APK, checking it and handing it to
 * Android's package installer. The banner button calls start, which first requires permission to
 * install from this source and otherwise returns. It then downloads into one fixed cache file
 * while a progress dialog stays open. After a SHA-256 check against the release's hash, the file
 * is exposed through FileShareProvider and opened with an ACTION_VIEW intent. pickApk is the
 * manual path: the user picks an APK document, and the result comes back under REQ_PICK_APK.
 */
package com.obnelor.hotspot.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.TextView
import com.obnelor.hotspot.data.ApiException
import com.obnelor.hotspot.data.AppRelease
import com.obnelor.hotspot.print.FileShareProvider
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Descarga el APK de una nueva version y se lo pasa al instalador
 * del propio Android.
 */
object Updater {

    /**
     * Request code that lets the calling activity's onActivityResult recognise the document chosen
     * through pickApk.
     */
    const val REQ_PICK_APK = 7301

    /**
     * Standard APK MIME type, used both for the install intent and as the first type the picker
     * accepts.
     */
    const val MIME = "application/vnd.android.package-archive"

    /** Hay una version mas nueva que la instalada (versionCode 23). */
    fun isNewer(r: AppRelease?): Boolean =
        r != null && r.available && r.versionCode > 23

    /**
     * Fixed path under the cache directory, so each download replaces the same file.
     */
    fun apkFile(ctx: Context) =
        File(File(ctx.cacheDir, "updates"), "hotspot-update.apk")

    /**
     * Streams the file in 64 KiB chunks so a large APK is never loaded into memory whole.
     */
    fun sha256(f: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                d.update(buf, 0, n)
            }
        }
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // string.
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * True only once the user has allowed this app to install packages.
     */
    fun canInstall(ctx: Context): Boolean =
        ctx.packageManager.canRequestPackageInstalls()

    /**
     * The read-permission flag lets the installer open the content URI returned by
     * FileShareProvider.
     */
    fun installIntent(ctx: Context, f: File) =
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(FileShareProvider.uriFor(ctx, f), MIME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)

    // --- Banner de nueva version ----------------------------------------

    fun banner(a: BaseActivity, parent: LinearLayout, r: AppRelease) {
        // Tapping the button starts the same download flow as start.
        parent.card {
            background = rounded(context, C.primarySoft, 16, C.primary, 2)
            this.label("Nueva versión ${r.versionName} disponible", 16f, C.primary, true)
            if (r.notes.isNotBlank()) muted(r.notes)
            muted("Tiene la 1.0.23. Se actualiza sin perder su sesión ni sus datos.")
            space(6)
            primaryButton("Actualizar ahora") { start(a, r) }
        }
    }

    // --- Descargar y entregar el APK al instalador ----------------------

    fun start(a: BaseActivity, r: AppRelease) {
        // Without the permission, the dialog only opens the settings screen and returns. The user
        // must come back and tap again.
        if (!canInstall(a)) {
            // Android exige autorizar la instalacion desde esta fuente.
            AlertDialog.Builder(a)
                .setTitle("Permitir actualizar")
                .setMessage(
                    "Android pide su permiso para que Hotspot instale su propia actualización.\n\n" +
                        "En la siguiente pantalla active \"Permitir desde esta fuente\", " +
                        "vuelva con la flecha atras y toque Actualizar otra vez."
                )
                .setPositiveButton("Ir al permiso") { _, _ ->
                    a.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${a.packageName}")
                        )
                    )
                }
                .setNegativeButton("Cancelar", null)
                .show()
            return
        }

        // Mientras descarga se ve el progreso; el dialogo no se cierra solo.
        fun mb(b: Long) = "%.1f".format(b / 1_048_576.0)
        // Determinate bar from 0 to 100; it only moves when the server reports a total size.
        val bar = a.progressBar().apply { max = 100; isIndeterminate = false }
        val text = TextView(a).apply {
            textSize = 14f
            setTextColor(C.text)
            setText("Conectando...")
        }
        val box = a.vbox(20) {
            add(text).margins(top = 10)
            add(bar, LinearLayout.LayoutParams(-1, a.dp(8)))
        }

        // lateinit because the coroutine refers to the dialog, while the dialog's Cancel button
        // needs the job, so the job is created first.
        lateinit var dialog: AlertDialog
        val job = a.scope.launch {
            try {
                val file = apkFile(a)
                // Clears any file left by an earlier attempt before downloading to the same path.
                withContext(Dispatchers.IO) { file.delete() }

                a.api.downloadApk(file) { got, total ->
                    a.runOnUiThread {
                        // For example, got 5 MB of total 20 MB gives 500/20 = 25 percent. mb
                        // divides by 1,048,576, so 5,242,880 bytes shows as "5.0".
                        if (total > 0) bar.progress = ((got * 100) / total).toInt()
                        text.setText(
                            if (total > 0) "Descargando ${mb(got)} de ${mb(total)} MB"
                            else "Descargando ${mb(got)} MB"
                        )
                    }
                }

                val hash = withContext(Dispatchers.IO) { sha256(file) }
                // A blank expected hash skips the check. Otherwise the hashes are compared
                // ignoring case, and a mismatch deletes the file.
                if (r.sha256.isNotBlank() && !hash.equals(r.sha256, true)) {
                    withContext(Dispatchers.IO) { file.delete() }
                    throw ApiException("El archivo descargado esta danado. Intente de nuevo.")
                }

                // The dialog is closed before the installer opens, so it does not stay on screen
                // behind it.
                dialog.dismiss()
                a.startActivity(installIntent(a, file))
            } catch (e: CancellationException) {
                // La cancelacion no es un error: se deja pasar.
                throw e
            } catch (e: Exception) {
                // Any failure, including the hash mismatch, closes the dialog and shows the
                // error's message.
                dialog.dismiss()
                a.alert("No se pudo actualizar", e.message ?: "Error inesperado")
            }
        }

        // Not cancelable, so only the Cancel button closes it, and that also cancels the download
        // job.
        dialog = AlertDialog.Builder(a)
            .setTitle("Actualizando a la versión ${r.versionName}")
            .setView(box)
            .setCancelable(false)
            .setNegativeButton("Cancelar") { _, _ -> job.cancel() }
            .show()
    }

    // --- Cambio manual: elegir un APK del propio celular ----------------

    /** Abre el selector de archivos para elegir un APK. */
    fun pickApk(a: Activity) {
        a.startActivityForResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    arrayOf(MIME, "application/octet-stream", "application/zip")
                ),
            REQ_PICK_APK
        )
    }
}
