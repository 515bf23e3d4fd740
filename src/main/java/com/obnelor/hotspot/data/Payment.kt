/*
 * Holds one manual payment record decoded from JSON. Snake_case keys map to camelCase properties
 * through SerialName, and every field except id has a default, so a payload missing those keys
 * still decodes. Money amounts are kept as strings.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Cobro/pago manual.
 */
@Serializable
data class Payment(
  val id: Int,
  @SerialName("account_id") val accountId: Int = 0,
  // "plan" | "topup" | "radius"
  val kind: String = "plan",
  @SerialName("plan_tier") val planTier: String = "emprendedor",
  val months: Int = 1,
  val routers: Int = 1,
  @SerialName("remote_access") val remoteAccess: Boolean = false,
  val pools: Int = 0,
  @SerialName("pppoe_blocks") val pppoeBlocks: Int = 0,
  val shop: Boolean = false,
  @SerialName("amount_usd") val amountUsd: String = "0",
  val method: String = "",
  val reference: String = "",
  val status: String = "pending",
  @SerialName("admin_note") val adminNote: String = "",
  @SerialName("created_at") val createdAt: String? = null,
  @SerialName("reviewed_at") val reviewedAt: String? = null,
  @SerialName("fee_usd") val feeUsd: String = "0",
  @SerialName("business_name") val businessName: String = "",
  val email: String = "",
  val phone: String = "",
) {
  /**
   * Exact, case-sensitive match on kind, so any value other than "topup" gives false.
   */
  val isTopup: Boolean get() = kind == "topup"
  /**
   * Like isTopup, this is derived from kind on each call. A "plan" payment has both flags false.
   */
  val isRadius: Boolean get() = kind == "radius"
}
