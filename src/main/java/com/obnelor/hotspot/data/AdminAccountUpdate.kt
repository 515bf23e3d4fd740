/*
 * Serializable payload holding optional account changes (status, plan, limits, features, contact,
 * password) plus two action flags.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so callers set only what changes and decoding tolerates absent
 * keys; nullable fields default to null, logoutAll and clearExpiration to false.
 */
@Serializable
data class AdminAccountUpdate(
    val status: String? = null,
    @SerialName("plan_expires_at") val planExpiresAt: String? = null,
    @SerialName("plan_tier") val planTier: String? = null,
    @SerialName("logout_all") val logoutAll: Boolean = false,
    @SerialName("clear_expiration") val clearExpiration: Boolean = false,
    @SerialName("extend_days") val extendDays: Int? = null,
    @SerialName("max_routers") val maxRouters: Int? = null,
    @SerialName("remote_access") val remoteAccess: Boolean? = null,
    @SerialName("max_pools") val maxPools: Int? = null,
    @SerialName("radius_enabled") val radiusEnabled: Boolean? = null,
    @SerialName("pppoe_blocks") val pppoeBlocks: Int? = null,
    @SerialName("shop_enabled") val shopEnabled: Boolean? = null,
    val phone: String? = null,
    val notes: String? = null,
    @SerialName("new_password") val newPassword: String? = null,
)
