/*
 * Holds a remote overview of status, limits, kinds, clients, routers and pools, mapped by
 * kotlinx.serialization.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode as disabled, zero limits or empty lists; the
 * limits read snake_case keys.
 */
@Serializable
data class RemoteOverview(
    val enabled: Boolean = false,
    @SerialName("max_clients") val maxClients: Int = 0,
    @SerialName("max_pools") val maxPools: Int = 0,
    val kinds: List<String> = emptyList(),
    val clients: List<RemoteClientInfo> = emptyList(),
    val routers: List<RemoteRouter> = emptyList(),
    val pools: List<PoolInfo> = emptyList(),
)
