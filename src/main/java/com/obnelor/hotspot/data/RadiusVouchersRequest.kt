/*
 * A serializable voucher request where only plan and quantity are required; the other fields have
 * defaults, and two are serialized under snake_case names.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RadiusVouchersRequest(
    val plan: String,
    val quantity: Int,
    val length: Int = 7,
    val charset: String = "numeros",
    val prefix: String = "",
    @SerialName("same_password") val samePassword: Boolean = true,
    @SerialName("password_length") val passwordLength: Int? = null,
)
