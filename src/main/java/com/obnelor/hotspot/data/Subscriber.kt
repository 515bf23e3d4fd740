/*
 * Holds one subscriber record that kotlinx.serialization decodes from or encodes to JSON, with
 * SerialName mapping snake_case keys to the camelCase properties.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name have no defaults, so decoding fails when either key is absent, while any other
 * missing key takes its default; price and owed are kept as strings, and the nested online and
 * payments values need their own serializers.
 */
@Serializable
data class Subscriber(
    val id: Int,
    val name: String,
    val doc: String = "",
    val phone: String = "",
    val address: String = "",
    val notes: String = "",
    @SerialName("router_id") val routerId: Int = 0,
    @SerialName("router_name") val routerName: String = "",
    @SerialName("plan_id") val planId: Int = 0,
    @SerialName("plan_name") val planName: String = "",
    val username: String = "",
    val password: String = "",
    @SerialName("fixed_ip") val fixedIp: String = "",
    val price: String = "0",
    @SerialName("pay_day") val payDay: Int = 1,
    @SerialName("paid_until") val paidUntil: String = "",
    val status: String = "activo",
    val state: String = "al_dia",
    @SerialName("days_left") val daysLeft: Int = 0,
    @SerialName("months_owed") val monthsOwed: Int = 0,
    val owed: String = "0",
    val synced: Boolean = true,
    @SerialName("promise_until") val promiseUntil: String? = null,
    @SerialName("reminded_at") val remindedAt: String? = null,
    val online: PppoeOnline? = null,
    val payments: List<SubscriberPayment> = emptyList(),
    val message: String = "",
    @SerialName("whatsapp_url") val whatsappUrl: String = "",
)
