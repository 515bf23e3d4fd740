/*
 * Holds an optional business name and phone, with the name read and written under the key
 * business_name.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountUpdate(
    @SerialName("business_name") val businessName: String? = null,
    val phone: String? = null,
)
