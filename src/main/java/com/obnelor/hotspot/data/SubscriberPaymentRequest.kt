/*
 * Serializable payment request: months defaults to one, amount may be null, and the text fields
 * default to empty.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class SubscriberPaymentRequest(
    val months: Int = 1,
    val amount: String? = null,
    val method: String = "",
    val reference: String = "",
    val note: String = ""
)
