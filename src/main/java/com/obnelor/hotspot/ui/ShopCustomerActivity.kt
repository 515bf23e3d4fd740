/*
 * Shows one shop customer, fetched by the id in the intent extra, and every purchase they made.
 * The customer and error fields hold the only state, and render() rebuilds the whole scroll body
 * from them on each call. load() renders first, then calls shopCustomer and re-renders on success
 * or failure, so the screen always matches the latest result. Tapping a sale opens saleDialog,
 * whose onChange runs load() again.
 */
package com.obnelor.hotspot.ui

import android.os.Bundle
import com.obnelor.hotspot.data.ShopCustomer
import com.obnelor.hotspot.util.Fmt

/**
 * Un cliente: lo que ha pagado, cuándo compró por primera vez, cuándo
 * fue la última, y todas sus compras. Desde aquí el soporte le escribe por WhatsApp.
 */
class ShopCustomerActivity : BaseActivity() {
    private var customer: ShopCustomer? = null
    private var error: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupBar("Cliente", "Venta en línea")
        load()
    }

    private fun load() {
        render()
        // A missing extra gives id 0.
        call(
            { it.shopCustomer(intent.getIntExtra(EXTRA_ID, 0)) },
            onError = { error = it; render() }
        ) { customer = it; error = null; render() }
    }

    private fun render() {
        val b = newScrollBody()
        error?.let { b.errorBox(it) { load() } }
        // Without data, an error leaves only the error box with its retry; otherwise "Cargando..."
        // shows. During a reload the previous customer keeps showing.
        val c = customer ?: if (error == null) { b.muted("Cargando...") ; return } else return

        b.card {
            label(c.name.ifBlank { c.phone }, size = 20f, bold = true)
            muted(c.phone, 14f).margins(bottom = 8)
            infoRow("Compras", c.purchases.toString())
            infoRow("Ha pagado", Fmt.cop(c.total), valueColor = C.ok)
            infoRow("Cliente desde", Fmt.date(c.createdAt))
            infoRow("Última vez", Fmt.dateTime(c.lastAt))
            if (c.lastMac.isNotBlank()) infoRow("Su teléfono (MAC)", c.lastMac)
            primaryButton("Escribirle por WhatsApp", icon = "chat") {
                WhatsApp.open(
                    this@ShopCustomerActivity,
                    WhatsApp.link(
                        shopWhatsApp(c.phone),
                        "Hola ${c.name.substringBefore(' ')}, "
                    )
                )
            }.margins(top = 10)
        }

        b.sectionHeader("Lo que ha comprado")
        if (c.sales.isEmpty()) b.empty("Sin compras")
        // Reloading after a retried sale refreshes its status and the totals.
        c.sales.forEach { sale -> b.saleCard(sale, showCustomer = false) { saleDialog(sale) { load() } } }
    }

    companion object {
        const val EXTRA_ID = "id"
    }
}
