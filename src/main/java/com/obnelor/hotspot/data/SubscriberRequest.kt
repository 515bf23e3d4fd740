/*
 * Holds a subscriber's fields as a kotlinx-serializable body, mapping the router, plan, fixed IP
 * and payment properties to snake_case keys.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, name, routerId, planId and username must be present; any other missing field
 * falls back to its default.
 */
@Serializable
data class SubscriberRequest(
    val name: String,
    val doc: String = "",
    val phone: String = "",
    val address: String = "",
    val notes: String = "",
    @SerialName("router_id") val routerId: Int,
    @SerialName("plan_id") val planId: Int,
    val username: String,
    val password: String = "",
    @SerialName("fixed_ip") val fixedIp: String = "",
    val price: String? = null,
    @SerialName("pay_day") val payDay: Int = 0,
    @SerialName("paid_until") val paidUntil: String? = null,
)
