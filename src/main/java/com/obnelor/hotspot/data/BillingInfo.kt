/*
 * Holds one snapshot of an account's billing state for kotlinx.serialization: plan setup, current
 * choice and quote, usage counts, expiry, payments, balance moves, monthly voucher usage and
 * PayPal details. Every property has a default, so each JSON key is optional, and @SerialName maps
 * snake_case keys to these properties.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent key decodes to an empty account with no pending payments and balance text "0.00", but
 * subscriptionActive defaults to true, so it reads as active.
 */
@Serializable
data class BillingInfo(
    val config: BillingConfig = BillingConfig(),
    val current: PlanChoice = PlanChoice(),
    @SerialName("current_quote") val currentQuote: Quote = Quote(),
    @SerialName("routers_in_use") val routersInUse: Int = 0,
    @SerialName("pools_in_use") val poolsInUse: Int = 0,
    @SerialName("pppoe_in_use") val pppoeInUse: Int = 0,
    @SerialName("plan_expires_at") val planExpiresAt: String? = null,
    @SerialName("subscription_active") val subscriptionActive: Boolean = true,
    val pending: Payment? = null,
    val history: List<Payment> = emptyList(),
    @SerialName("support_link") val supportLink: String = "",
    @SerialName("balance_usd") val balanceUsd: String = "0.00",
    @SerialName("renews_with_balance") val renewsWithBalance: Boolean = false,
    @SerialName("pending_topup") val pendingTopup: Payment? = null,
    val moves: List<BalanceMove> = emptyList(),
    @SerialName("vouchers_limit") val vouchersLimit: Int = 0,
    @SerialName("vouchers_month") val vouchersMonth: List<RouterUsage> = emptyList(),
    @SerialName("radius_enabled") val radiusEnabled: Boolean = false,
    @SerialName("pending_radius") val pendingRadius: Payment? = null,
    val paypal: PaypalInfo = PaypalInfo(),
)
