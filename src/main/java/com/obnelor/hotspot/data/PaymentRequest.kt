/*
 * Describes a payment order for kotlinx serialization: router, pool and month counts, payment
 * method and reference, with remoteAccess stored under the key remote_access.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, plan, pppoe and shop may be missing and then take their defaults.
 */
@Serializable
data class PaymentRequest(
    val routers: Int,
    @SerialName("remote_access") val remoteAccess: Boolean,
    val pools: Int,
    val months: Int,
    val method: String,
    val reference: String,
    val plan: String = "",
    val pppoe: Int = 0,
    val shop: Boolean = false,
)
