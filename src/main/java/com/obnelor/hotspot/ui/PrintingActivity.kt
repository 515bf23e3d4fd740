/*
 * Base activity that turns a batch into a VoucherJob and hands it out as a PDF to print or share,
 * as plain text to share or copy, or as an ESC/POS ticket over Bluetooth. printPanel builds the
 * card, and each button calls the supplied job factory only when clicked, so the job follows the
 * QR switch as it stands then. PDF building runs in scope on the Default dispatcher while the busy
 * indicator is shown. Thermal printing checks the Bluetooth permission first and parks the job in
 * pendingJob while the request is open. It then offers the paired printers and sends the ticket,
 * with every setting read from session.print.
 */
package com.obnelor.hotspot.ui

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.LinearLayout
import com.obnelor.hotspot.data.Batch
import com.obnelor.hotspot.data.RouterDevice
import com.obnelor.hotspot.print.EscPos
import com.obnelor.hotspot.print.VoucherDesigns
import com.obnelor.hotspot.print.VoucherJob
import com.obnelor.hotspot.print.VoucherPdf
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Impresión / entrega de fichas: PDF a impresora del sistema o compartir,
 * texto, y la térmica ESC/POS por Bluetooth.
 */
abstract class PrintingActivity : BaseActivity() {

    /**
     * Set only while a Bluetooth permission request is open; onRequestPermissionsResult takes it
     * and clears it, so one grant prints the job once.
     */
    private var pendingJob: VoucherJob? = null

    /**
     * Panel de impresión: diseño de la hoja, PDF, térmica por Bluetooth y texto.
     */
    protected fun printPanel(parent: LinearLayout, makeJob: (Boolean) -> VoucherJob) {
        // Local value seeded from saved settings; the switch changes only this panel's copy, never
        // session.print.
        var includeQr = session.print.includeQr
        parent.card {
            title("Imprimir o compartir")
            switchRow("Incluir código QR",
                "Al escanearlo el cliente entra directo (requiere DNS del hotspot)",
                includeQr) { includeQr = it }

            val print = session.print
            row {
                // Turns the stored design and color ids into entries whose names are shown as the
                // current sheet style.
                val design = VoucherDesigns.design(print.design)
                val color = VoucherDesigns.palette(print.color)
                muted("Hoja: ${design.name} · ${color.name}").weight(1f)
                linkButton("Cambiar diseño") {
                    startActivity(Intent(this@PrintingActivity, VoucherDesignActivity::class.java))
                }
            }.margins(top = 6)

            row {
                primaryButton("Imprimir") {
                    pdf(makeJob(includeQr)) { file, job ->
                        VoucherPdf.print(this@PrintingActivity, file, "Fichas ${job.batchCode}")
                    }
                }.weight(1f)
                outlineButton("PDF") {
                    pdf(makeJob(includeQr)) { file, _ -> VoucherPdf.share(this@PrintingActivity, file) }
                }.weight(1f)
            }.margins(top = 8)

            row {
                outlineButton("Térmica BT") { thermal(makeJob(includeQr)) }.weight(1f)
                outlineButton("Texto") {
                    // Text and Copy always build the job with includeQr false, so the QR switch
                    // has no effect on plain-text output.
                    shareText("Fichas", VoucherPdf.asText(makeJob(false)))
                }.weight(1f)
                outlineButton("Copiar") {
                    copy("Fichas", VoucherPdf.asText(makeJob(false)))
                }.weight(1f)
            }
        }
    }

    // --- PDF ---

    private fun pdf(job: VoucherJob, action: (File, VoucherJob) -> Unit) {
        setBusy(true)
        scope.launch {
            // runCatching turns any exception from PDF creation into a failure result, so it ends
            // as a toast rather than a crash; cardsPerRow is read when the button is pressed.
            val r = runCatching {
                withContext(Dispatchers.Default) { VoucherPdf.create(this@PrintingActivity, job, session.print.cardsPerRow) }
            }
            // Busy is cleared before either outcome, so the print or share action runs with the
            // screen usable again.
            setBusy(false)
            r.onSuccess { action(it, job) }
                .onFailure { toast("No se pudo crear el PDF: ${it.message}") }
        }
    }

    // --- Térmica ESC/POS ---

    private fun thermal(job: VoucherJob) {
        // A null permission means no runtime grant is needed and the picker opens at once.
        val permission = EscPos.permission()
        if (permission != null && !EscPos.hasPermission(this)) {
            pendingJob = job
            requestPermissions(arrayOf(permission), REQ_BT)
            return
        }
        pickPrinter(job)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_BT) {
            // Returns when no job was parked. An empty grantResults, as from a cancelled request,
            // gives null from firstOrNull and is treated as denied.
            val job = pendingJob ?: return
            pendingJob = null
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) pickPrinter(job)
            else toast("Sin permiso de Bluetooth no se puede imprimir en la impresora térmica")
        }
    }

    private fun pickPrinter(job: VoucherJob) {
        val printers = EscPos.pairedPrinters(this)
        if (printers.isEmpty()) {
            alert("Impresora Bluetooth",
                "No hay impresoras vinculadas. Encienda el Bluetooth y vincule la impresora " +
                        "en los ajustes del teléfono (Bluetooth > Vincular).")
            return
        }
        val current = session.print.printerAddress
        // Prefixes "* " to the entry whose address equals the saved printerAddress, so the last
        // used printer stands out.
        val labels = printers.map { "${if (it.address == current) "* " else ""}${it.name}  (${it.address})" }
        AlertDialog.Builder(this)
            .setTitle("Impresora (papel ${session.print.paperWidth} mm)")
            .setItems(labels.toTypedArray()) { _, i -> sendThermal(printers[i], job) }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun sendThermal(p: com.obnelor.hotspot.print.BtPrinter, job: VoucherJob) {
        // Recordar la última impresora usada.
        session.print = session.print.copy(printerAddress = p.address, printerName = p.name)
        setBusy(true)
        toast("Imprimiendo ${job.vouchers.size} ficha(s)...")
        scope.launch {
            val r = runCatching {
                // The ticket is laid out for the configured paper width, and any send or
                // connection exception becomes the error toast.
                EscPos.send(this@PrintingActivity, p.address, EscPos.ticket(job, session.print.paperWidth))
            }
            setBusy(false)
            r.onSuccess { toast("Enviado a ${p.name}") }
                .onFailure { toast("Error de impresora: ${it.message}") }
        }
    }

    /**
     * Construye la hoja de impresión a partir de un lote y la configuración.
     * Se usa el DNS del hotspot de [router] si lo tiene; si no, el que guarda el lote.
     */
    protected fun jobFor(batch: Batch, router: RouterDevice?, includeQr: Boolean): VoucherJob {
        val account = session.account
        val p = session.print
        // A null or blank router DNS falls back to the batch's own value. A null account gives an
        // empty business name and "$" as currency.
        return VoucherJob.from(
            batch,
            business = account?.businessName.orEmpty(),
            currency = account?.currency ?: "$",
            dns = router?.hotspotDns?.takeIf { it.isNotBlank() } ?: batch.hotspotDns,
            includeQr = includeQr,
            header = p.header, footer = p.footer,
            design = p.design, color = p.color,
        )
    }

    companion object {
        /**
         * Request code that marks the Bluetooth permission result in onRequestPermissionsResult.
         */
        private const val REQ_BT = 41
        const val EXTRA_RADIUS = "radius"
    }
}
