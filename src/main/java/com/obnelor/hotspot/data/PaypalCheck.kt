/*
 * Every field has a default, so decoding `{}` yields a "checkout" status.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class PaypalCheck(
    val status: String = "checkout",
    val message: String = "",
    val payment: Payment? = null,
)
