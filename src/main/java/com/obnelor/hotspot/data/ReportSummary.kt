/*
 * Serializable report summary holding overall quantity and value totals, plus rows grouped by day,
 * by profile and by router.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when keys are absent.
 */
@Serializable
data class ReportSummary(
    val days: Int = 30,
    @SerialName("total_quantity") val totalQuantity: Int = 0,
    @SerialName("total_value") val totalValue: String = "0.00",
    @SerialName("by_day") val byDay: List<ReportRow> = emptyList(),
    @SerialName("by_profile") val byProfile: List<ReportRow> = emptyList(),
    @SerialName("by_router") val byRouter: List<ReportRow> = emptyList(),
)
