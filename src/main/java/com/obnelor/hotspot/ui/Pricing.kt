package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.BillingConfig
import com.obnelor.hotspot.data.ExchangeRate
import com.obnelor.hotspot.data.PlanChoice
import com.obnelor.hotspot.data.PlanTier
import com.obnelor.hotspot.data.Quote
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.max

/**
 * Cálculo local de precios:
 *   mensual = base + extras(routers-1) [+ remoto] + pool*redes + pppoe + shop
 *   total   = mensual * meses
 * Math con BigDecimal.
 */
object Pricing {
    /**
     * Blank or unparseable amounts count as zero, so a malformed price in the config adds nothing
     * instead of failing.
     */
    private fun d(s: String): BigDecimal = s.toBigDecimalOrNull() ?: BigDecimal.ZERO

    fun quote(cfg: BillingConfig, c: PlanChoice): Quote {
        val p = cfg.plan(c.plan)
        // The first-router price is always charged; extras never go negative. Example: 3 routers
        // gives first + 2 × extra.
        val base = d(p.priceFirstRouter) + d(p.priceExtraRouter) * BigDecimal(max(0, c.routers - 1))
        val routers = base + (if (c.remoteAccess) d(p.priceRemoteAccess) else BigDecimal.ZERO)
        var monthly = routers + d(cfg.pricePool) * BigDecimal(c.pools) +
            d(cfg.pricePppoeBlock) * BigDecimal(c.pppoe)
        if (c.shop) monthly += d(cfg.priceShop)
        // Total uses the unrounded monthly amount. Example: 10.005 × 3 = 30.015 gives "30.02", not
        // 3 × "10.01" = "30.03".
        val total = monthly * BigDecimal(c.months)
        // Local amounts come from the unrounded total.
        return Quote(money(monthly), money(total), local(cfg, total))
    }

    /** Importes en moneda local por código (solo tasas mayores que cero). */
    fun local(cfg: BillingConfig, total: BigDecimal): Map<String, String> =
        cfg.rates.filter { d(it.rate).signum() > 0 }
            .associate { it.code to money(total * d(it.rate)) }

    /** Recarga: mensual y total son el importe dado, más los importes locales. */
    fun topup(cfg: BillingConfig, amount: String): Quote =
        Quote(amount, amount, local(cfg, d(amount)))

    /** Redondea a 2 decimales (HALF_UP). */
    fun money(v: BigDecimal): String = v.setScale(2, RoundingMode.HALF_UP).toPlainString()

    fun times(monthly: String, n: Int): String = money(d(monthly) * BigDecimal(n))

    /** "1 MikroTik + acceso remoto + 2 redes privadas + PPPoE hasta 200 abonados…" */
    fun planText(
        routers: Int,
        remote: Boolean,
        pools: Int,
        plan: String? = null,
        pppoe: Int = 0,
        block: Int = 100,
        shop: Boolean = false,
    ): String {
        val parts = mutableListOf("$routers MikroTik")
        if (remote) parts += "acceso remoto"
        if (pools > 0) parts += "$pools red${if (pools > 1) "es" else ""} privada${if (pools > 1) "s" else ""}"
        // Each PPPoE unit is one block. Example: 2 × 100 gives "hasta 200 abonados".
        if (pppoe > 0) parts += "PPPoE hasta ${pppoe * block} abonados"
        if (shop) parts += "venta en línea"
        val s = parts.joinToString(" + ")
        return if (!plan.isNullOrBlank()) "$plan: $s" else s
    }

    /**
     * Only 1 is singular; 0 gives "0 meses".
     */
    fun months(n: Int) = "$n mes" + if (n == 1) "" else "es"
}
