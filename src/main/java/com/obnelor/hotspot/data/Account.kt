/*
 * Holds one account's profile, plan limits, usage counters and money figures as decoded from a
 * serialized payload, mapping snake_case keys to Kotlin properties through SerialName. Keys absent
 * from the payload take the constructor defaults, so only id, email and business_name must be
 * present. The getters at the end derive role, payment and plan-label answers from the stored
 * strings; having no backing fields, they are not serialized.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Money fields stay strings after decoding; the getters below parse them when a yes/no answer is
 * needed.
 */
@Serializable
data class Account(
    val id: Int,
    val email: String,
    @SerialName("business_name") val businessName: String,
    val phone: String = "",
    val role: String = "owner",
    val status: String = "active",
    @SerialName("plan_expires_at") val planExpiresAt: String? = null,
    @SerialName("max_routers") val maxRouters: Int = 1,
    @SerialName("remote_access") val remoteAccess: Boolean = false,
    @SerialName("max_pools") val maxPools: Int = 0,
    @SerialName("subscription_active") val subscriptionActive: Boolean = true,
    @SerialName("days_left") val daysLeft: Int? = null,
    @SerialName("routers_count") val routersCount: Int = 0,
    @SerialName("support_contact") val supportContact: String = "",
    val currency: String = "$",
    @SerialName("brand_name") val brandName: String = "ObneLor",
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("last_login_at") val lastLoginAt: String? = null,
    val notes: String = "",
    @SerialName("balance_usd") val balanceUsd: String = "0.00",
    @SerialName("renews_with_balance") val renewsWithBalance: Boolean = false,
    @SerialName("plan_tier") val planTier: String = "emprendedor",
    @SerialName("plan_name") val planName: String = "",
    @SerialName("vouchers_limit") val vouchersLimit: Int = 0,
    @SerialName("radius_enabled") val radiusEnabled: Boolean = false,
    @SerialName("pppoe_blocks") val pppoeBlocks: Int = 0,
    @SerialName("pppoe_limit") val pppoeLimit: Int = 0,
    @SerialName("shop_enabled") val shopEnabled: Boolean = false,
    @SerialName("shop_allowed") val shopAllowed: Boolean = false,
    @SerialName("routers_online") val routersOnline: Int = 0,
    @SerialName("vouchers_month") val vouchersMonth: Int = 0,
    // Importes en USD como string ("0" por defecto).
    @SerialName("monthly_usd") val monthlyUsd: String = "0",
    @SerialName("paid_usd") val paidUsd: String = "0",
    // Fecha de aceptación de los Términos y Condiciones.
    @SerialName("terms_accepted_at") val termsAcceptedAt: String? = null,
) {
    // Exact, case-sensitive match, so the default "owner" and any other role give false.
    val isSuperAdmin: Boolean get() = role == "superadmin"
    // Text that is empty or not numeric parses to null and counts as 0.0, so "abc" gives false and
    // "0.01" gives true.
    val hasPaid: Boolean get() = (paidUsd.toDoubleOrNull() ?: 0.0) > 0.0
    // planName is used unless it is empty or whitespace only; otherwise the label comes from
    // PlanTier.nameOf with the tier key, such as the default "emprendedor".
    val plan: String get() = planName.ifBlank { PlanTier.nameOf(planTier) }
    // Same parse-and-fallback as hasPaid; a negative balance such as "-5.00" also gives false.
    val hasBalance: Boolean get() =
        (balanceUsd.toDoubleOrNull() ?: 0.0) > 0.0
}
