package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One balance ledger record; `amountUsd` and `balanceUsd` are kept as strings. */
@Serializable
data class BalanceMove(
    val id: Int,
    val kind: String = "",
    @SerialName("amount_usd")
    val amountUsd: String = "0",
    @SerialName("balance_usd")
    val balanceUsd: String = "0",
    val detail: String = "",
    @SerialName("created_at")
    val createdAt: String? = null,
)
