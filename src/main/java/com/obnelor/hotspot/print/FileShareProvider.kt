package com.obnelor.hotspot.print

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * Sirve, por un canal de solo lectura, archivos del caché de la app.
 *
 * SOLO expone las carpetas cuyos nombres están en la whitelist de abajo: el
 * resto del almacenamiento interno queda fuera del alcance del link.
 */
class FileShareProvider : ContentProvider() {

    /** Busca el archivo y cierra el paso de traversal (`..`, ruta absoluta). */
    private fun fileFor(uri: Uri): File {
        val ctx = context ?: throw FileNotFoundException()
        val dir = uri.pathSegments.firstOrNull()?.takeIf(DIRS::contains)
            ?: throw FileNotFoundException()
        val root = File(ctx.cacheDir, dir).canonicalFile
        val f = File(root, uri.lastPathSegment ?: throw FileNotFoundException()).canonicalFile
        if (f.parentFile != root || !f.exists())
            throw FileNotFoundException(uri.lastPathSegment)
        return f
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    /** Tipo MIME según la extensión. */
    override fun getType(uri: Uri): String = when {
        uri.lastPathSegment?.endsWith(".pdf") == true -> "application/pdf"
        // La APK: el instalador se abre con este tipo.
        uri.lastPathSegment?.endsWith(".apk") == true -> "application/vnd.android.package-archive"
        uri.lastPathSegment?.endsWith(".ovpn") == true -> "application/x-openvpn-profile"
        else -> "application/octet-stream"
    }

    /** Devuelve nombre y tamaño del archivo como metadatos. */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val f = fileFor(uri)
        val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(cols).apply {
            addRow(cols.map { if (it == OpenableColumns.SIZE) f.length() else f.name })
        }
    }

    override fun onCreate(): Boolean = true
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<out String>?,
    ) = 0

    companion object {
        /** Carpetas publicables; el link lleva el nombre como primer segmento. */
        private val DIRS = setOf("fichas", "updates", "vpn")

        /**
         * URI del archivo: autoridad del paquete + carpeta del archivo
         * ("fichas" si no tiene) + nombre codificado.
         */
        fun uriFor(context: Context, file: File): Uri =
            Uri.parse(
                "content://${context.packageName}.files/" +
                    "${file.parentFile?.name ?: "fichas"}/${Uri.encode(file.name)}"
            )
    }
}
