package com.obnelor.hotspot.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import com.obnelor.hotspot.data.PaypalCheck
import com.obnelor.hotspot.data.PaypalInfo
import com.obnelor.hotspot.data.PaypalRequest
import com.obnelor.hotspot.util.Fmt
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Modo de cobro por PayPal: el cliente abre el checkout en el navegador
 * y, al volver a la app, el backend le confirma el cobro.
 */
object PayPal {
    /** Comisión + total a cobrar del pago de PayPal para un monto. */
    fun total(info: PaypalInfo, amount: String): Pair<String, String> {
        // An amount or fee percent that does not parse counts as zero.
        val monto = amount.toBigDecimalOrNull() ?: BigDecimal.ZERO
        val feePct = info.feePercent.toBigDecimalOrNull() ?: BigDecimal.ZERO
        // Dividing by 100 always terminates, so this exact divide cannot throw. For example, 10.00
        // at 3.5 % gives a fee of 0.35 and a total of 10.35.
        val fee = (monto * feePct).divide(BigDecimal(100)).setScale(2, RoundingMode.HALF_UP)
        return Pricing.money(fee) to Pricing.money(monto + fee)
    }

    /** Crea el cargo de PayPal en el backend y abre el checkout aprobado en el navegador. */
    fun start(a: BaseActivity, req: PaypalRequest) {
        // The payment id is saved before the browser opens, so resume can find it when the user
        // returns.
        a.call({ it.createPaypal(req) }) { o ->
            a.session.paypalCheckout = o.paymentId
            try {
                a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(o.approveUrl)))
            } catch (e: ActivityNotFoundException) {
                a.toast("No hay un navegador para abrir PayPal")
            }
        }
    }

    /** Al volver a la app tras aprobar: ¿hay un cobro de PayPal pendiente? Lo confirma y devuelve el resultado. */
    fun resume(a: BaseActivity, onDone: (PaypalCheck) -> Unit) {
        // Zero means no PayPal charge is pending, so no backend call is made.
        val id = a.session.paypalCheckout.takeIf { it != 0 } ?: return
        a.call({ it.checkPaypal(id) }, { }) { r ->
            if (r.status != "checkout") a.session.paypalCheckout = 0
            onDone(r)
        }
    }

    /** Informa del resultado del cobro por PayPal. */
    fun show(a: BaseActivity, r: PaypalCheck) {
        when (r.status) {
            "approved" -> a.alert("¡Pago recibido!", r.message)
            "pending" -> a.alert("Pago en revisión", r.message)
            "cancelled" -> a.toast(r.message)
            "checkout" -> a.toast(r.message)
            else -> a.alert("Pago no completado", r.message)
        }
    }

    /** Tarjeta "Pagar con PayPal" (muestra el total con la comisión si la hay). */
    fun card(b: LinearLayout, info: PaypalInfo, amount: String, onPay: () -> Unit) {
        val (fee, total) = total(info, amount)
        b.card {
            row(spacing = 12) {
                iconView("wallet", C.primary, 22)
                column {
                    label("PayPal", 16f, bold = true)
                    muted("Con su cuenta PayPal o tarjeta", 12.5f)
                }.weight(1f)
                pill("Al instante", C.ok)
            }
            space(8)
            // The amount and fee rows appear only when the fee is above zero.
            if ((fee.toBigDecimalOrNull() ?: BigDecimal.ZERO).signum() > 0) {
                infoRow("Monto", Fmt.usd(amount))
                infoRow("Comisión de PayPal (${info.feePercent} %)", Fmt.usd(fee))
            }
            infoRow("Total con PayPal", Fmt.usd(total), C.primary)
            primaryButton("Pagar con PayPal", icon = "wallet", onClick = { onPay() }).margins(10)
            muted("Se abre PayPal. Al terminar, vuelva a la app: se activa solo, sin enviar comprobante.", 12.5f).margins(6)
        }
    }
}
