/*
 * Serializable overview where every property has a default, so JSON lacking any key still decodes;
 * price stays a string such as "5.00", and snake_case keys map through SerialName.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RadiusOverview(
    val enabled: Boolean = false,
    @SerialName("price_usd") val priceUsd: String = "5.00",
    val central: RadiusRouter? = null,
    val routers: List<RadiusRouter> = emptyList(),
    @SerialName("vouchers_month") val vouchersMonth: Int = 0,
    @SerialName("vouchers_limit") val vouchersLimit: Int = 0,
    @SerialName("hotspot_dns") val hotspotDns: String = "",
)
