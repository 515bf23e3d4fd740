/*
 * Gathers one batch's plan data and print options into a single value for rendering. The companion
 * `from` fills it from a Batch plus caller-supplied settings. The getters derive the price line,
 * the plan detail line and each voucher's login link, so they are computed on every read.
 */
package com.obnelor.hotspot.print

import android.net.Uri
import com.obnelor.hotspot.data.Batch
import com.obnelor.hotspot.data.Voucher
import com.obnelor.hotspot.util.Fmt

/**
 * Everything the printer needs to render one batch.
 *
 * [loginUrl] contains both user and password.
 */
data class VoucherJob(
    val business: String,
    val planName: String,
    val price: String,
    val currency: String,
    val validity: Long,
    val uptime: Long,
    val dataMb: Long,
    val dns: String,
    val batchCode: String,
    val vouchers: List<Voucher>,
    val includeQr: Boolean = true,
    val header: String = "",
    val footer: String = "",
    val design: String = "tarjeta",
    val color: String = "azul"
) {
    /**
     * Yields an empty string when the price is blank or exactly "0", so no price is shown; "0.00"
     * is still passed to Fmt.money.
     */
    val priceText: String get() = if (price.isBlank() || price == "0") "" else Fmt.money(currency, price)
    /**
     * Joins the parts from Fmt.planTimes with a data limit, if one is set, using " | ", for
     * example "… | Datos …"; a dataMb of 0 or less leaves out the data part.
     */
    val detailText: String get() = buildList {
        addAll(Fmt.planTimes(validity, uptime))
        if (dataMb > 0) add("Datos ${Fmt.dataMb(dataMb)}")
    }.joinToString(" | ")

    /**
     * Returns null when dns is blank, so callers get no link; the user and password are
     * URL-encoded before they go into the query.
     */
    fun loginUrl(v: Voucher): String? =
        if (dns.isBlank()) null else "http://$dns/login?username=${Uri.encode(v.u)}&password=${Uri.encode(v.p)}"

    companion object {
        /**
         * The plan name comes from the batch profile, and the batch code and vouchers are carried
         * over unchanged; business and currency always come from the caller.
         */
        fun from(batch: Batch, business: String, currency: String, dns: String, includeQr: Boolean,
                 header: String = "", footer: String = "",
                 design: String = "tarjeta", color: String = "azul") = VoucherJob(
            business = business,
            planName = batch.profile,
            price = batch.price,
            currency = currency,
            validity = batch.validity,
            uptime = batch.uptime,
            dataMb = batch.dataMb,
            // A blank DNS falls back to the batch's hotspot DNS.
            dns = dns.ifBlank { batch.hotspotDns },
            batchCode = batch.code,
            vouchers = batch.vouchers,
            includeQr = includeQr,
            header = header,
            footer = footer,
            design = design,
            color = color
        )
    }
}
