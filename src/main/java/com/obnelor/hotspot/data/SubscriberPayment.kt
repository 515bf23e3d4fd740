/*
 * Models one subscriber payment record exchanged as JSON through kotlinx.serialization, mapping
 * snake_case keys onto camelCase properties.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; any other absent key takes its default, and amount and dates
 * stay as unparsed strings.
 */
@Serializable
data class SubscriberPayment(
    val id: Int,
    val number: Int = 0,
    @SerialName("subscriber_name") val subscriberName: String = "",
    val amount: String = "0",
    val months: Int = 1,
    val method: String = "",
    val reference: String = "",
    val note: String = "",
    @SerialName("paid_until_after") val paidUntilAfter: String = "",
    @SerialName("created_at") val createdAt: String? = null,
)
