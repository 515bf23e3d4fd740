/*
 * Maps a JSON stats object with snake_case keys onto Kotlin properties using
 * kotlinx.serialization; any absent key decodes to its default of zero.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The 30-day value is kept as a string, unlike the integer counts.
 */
@Serializable
data class DetailStats(
    @SerialName("vouchers_month") val vouchersMonth: Int = 0,
    @SerialName("vouchers_30d") val vouchers30d: Int = 0,
    @SerialName("vouchers_total") val vouchersTotal: Int = 0,
    @SerialName("value_30d") val value30d: String = "0",
    @SerialName("batches_30d") val batches30d: Int = 0,
    @SerialName("logins_30d") val logins30d: Int = 0,
    @SerialName("failed_logins_30d") val failedLogins30d: Int = 0,
)
