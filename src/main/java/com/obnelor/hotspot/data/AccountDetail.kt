package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Full detail payload for one hotspot account: stats, routers, voucher
 * batches, payments, balance moves, remote clients, IP pools, events and an
 * activity feed.
 */
@Serializable
data class AccountDetail(
    val account: Account,
    @SerialName("reminded_at") val remindedAt: String? = null,
    val stats: DetailStats = DetailStats(),
    val routers: List<DetailRouter> = emptyList(),
    val batches: List<DetailBatch> = emptyList(),
    val payments: List<Payment> = emptyList(),
    val moves: List<BalanceMove> = emptyList(),
    @SerialName("remote_clients") val remoteClients: List<DetailRemote> = emptyList(),
    val pools: List<DetailPool> = emptyList(),
    val events: List<DetailEvent> = emptyList(),
    val activity: List<ActivityRow> = emptyList(),
)
