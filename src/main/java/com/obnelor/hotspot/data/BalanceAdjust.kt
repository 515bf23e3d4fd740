/*
 * Carries a serializable balance adjustment whose fields lack defaults, so decoding fails without
 * amount_usd or note.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BalanceAdjust(
    @SerialName("amount_usd") val amountUsd: String,
    val note: String,
)
