package com.obnelor.hotspot.print

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.obnelor.hotspot.data.Voucher
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Impresión de tickets térmicos: el **propio teléfono** genera el comando
 * ESC/POS y lo manda a la impresora térmica por Bluetooth clásico.
 *
 * Un ticket térmico es una cinta con texto monoespaciado fijo (32 o 48
 * columnas según el ancho del papel), así que se arma columna por columna.
 */
object EscPos {

    private val SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /** Permiso de la versión actual de Android para Bluetooth clásico. */
    fun permission(): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_CONNECT
        else null

    fun hasPermission(context: Context): Boolean {
        val p = permission() ?: return true
        return context.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Impresoras ya emparejadas en los ajustes del teléfono, ordenadas por
     * nombre. Sin permiso o con el Bluetooth apagado, la lista queda vacía.
     */
    @SuppressLint("MissingPermission")
    fun pairedPrinters(context: Context): List<BtPrinter> {
        if (!hasPermission(context)) return emptyList()
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return emptyList()
        if (!adapter.isEnabled) return emptyList()
        return (adapter.bondedDevices ?: emptySet())
            .map { BtPrinter(it.name ?: it.address, it.address) }
            .sortedBy { it.name }
    }

    /**
     * Abre el canal SPP contra la impresora emparejada, escribe [data] en
     * trozos de 512 bytes con un respiro entre trozos, espera y cierra.
     * Corre en el dispatcher de IO.
     */
    @SuppressLint("MissingPermission")
    suspend fun send(context: Context, address: String, data: ByteArray) = withContext(Dispatchers.IO) {
        if (!hasPermission(context)) throw IllegalStateException("Falta el permiso de Bluetooth")
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
            ?: throw IllegalStateException("Este telefono no tiene Bluetooth")
        if (!adapter.isEnabled) throw IllegalStateException("Active el Bluetooth")
        val socket = adapter
            .getRemoteDevice(address)
            .createRfcommSocketToServiceRecord(SPP)
        try {
            socket.connect()
            val out = socket.outputStream
            data.toList().chunked(512).forEach { chunk ->
                out.write(chunk.toByteArray())
                out.flush()
                delay(30) // la térmica necesita respiro entre trozos
            }
            delay(800) // dejá terminar de imprimir las últimas líneas
        } finally {
            runCatching { socket.close() }
        }
    }

    // ------------------------------------------------------------------
    // Generación del comando ESC/POS (texto en ASCII).
    // ------------------------------------------------------------------

    /** Arma el lote completo de tickets como un solo stream de bytes. */
    fun ticket(job: VoucherJob, paperWidth: Int): ByteArray {
        val w = if (paperWidth >= 80) 48 else 32 // columnas según el ancho del papel
        val out = ByteArrayOutputStream()

        fun c(vararg b: Int) { b.forEach { out.write(it) } }
        fun t(s: String) = out.write(ascii(s).toByteArray(Charsets.US_ASCII))
        fun line(s: String = "") { t(s.take(w)); c(0x0A) }

        c(0x1B, 0x40) // ESC @ : reseteo

        job.vouchers.forEachIndexed { i, v ->
            c(0x1B, 0x61, 1) // centrado
            if (job.header.isNotBlank()) line(job.header)
            c(0x1B, 0x45, 1) // negrita
            line(job.business)
            c(0x1B, 0x45, 0)
            line(listOf(job.planName, job.priceText).filter(String::isNotBlank).joinToString("  "))
            if (job.detailText.isNotBlank()) line(job.detailText)
            line("-".repeat(w))

            if (v.u == v.p) {
                line("CODIGO")
                c(0x1D, 0x21, 0x11) // letra doble alto+ancho
                line(v.u)
                c(0x1D, 0x21, 0x00)
            } else {
                c(0x1B, 0x45, 1)
                line("Usuario: ${v.u}")
                line("Clave:   ${v.p}")
                c(0x1B, 0x45, 0)
            }
            val url = job.loginUrl(v)
            if (job.includeQr && url != null) {
                c(0x0A)
                qr(out, url, if (paperWidth >= 80) 6 else 5)
            }
            if (job.dns.isNotBlank()) line("Entre a: ${job.dns}")
            if (job.footer.isNotBlank()) line(job.footer)
            c(0x0A, 0x0A)
            if (i < job.vouchers.size - 1) {
                line("- - - - - - - - - - - - - - - -".take(w))
                c(0x0A)
            }
        }
        c(0x0A, 0x0A, 0x0A)
        c(0x1D, 0x56, 0x42, 0x00) // GS V B 0 : feed + corte parcial
        return out.toByteArray()
    }

    /** Código QR con los comandos GS ( k del ESC/POS moderno. */
    private fun qr(out: ByteArrayOutputStream, data: String, size: Int) {
        val bytes = data.toByteArray(Charsets.US_ASCII)
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00)) // modelo 2
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, size.toByte())) // tamaño del módulo
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31)) // corrección de errores M
        // almacenar datos
        val n = bytes.size + 3
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, (n % 256).toByte(), (n / 256).toByte(), 0x31, 0x50, 0x30))
        out.write(bytes)
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30)) // imprimir
        out.write(0x0A)
    }
}
