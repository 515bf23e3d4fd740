/*
 * Describes a set of account, router, voucher, payment and income figures decoded with
 * kotlinx.serialization, mapping each snake_case JSON key onto a camelCase property.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the JSON decodes as zero, an empty map or
 * the string "0" instead of failing. The three USD amounts stay strings, so any arithmetic on them
 * has to parse them first.
 */
@Serializable
data class AdminStats(
    @SerialName("accounts_total")       val accountsTotal: Int = 0,
    @SerialName("accounts_active")      val accountsActive: Int = 0,
    @SerialName("accounts_expiring_7d") val accountsExpiring7d: Int = 0,
    @SerialName("routers_by_status")    val routersByStatus: Map<String, Int> = emptyMap(),
    @SerialName("vouchers_30d")         val vouchers30d: Int = 0,
    @SerialName("payments_pending")     val paymentsPending: Int = 0,
    @SerialName("accounts_trial")       val accountsTrial: Int = 0,
    @SerialName("accounts_expired")     val accountsExpired: Int = 0,
    @SerialName("accounts_suspended")   val accountsSuspended: Int = 0,
    @SerialName("accounts_by_plan")     val accountsByPlan: Map<String, Int> = emptyMap(),
    // Los importes llegan como strings decimales.
    @SerialName("monthly_income_usd")   val monthlyIncomeUsd: String = "0",
    @SerialName("income_30d_usd")       val income30dUsd: String = "0",
    @SerialName("balance_total_usd")    val balanceTotalUsd: String = "0",
)
