/*
 * Serializable body naming a new remote client and its kind.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class RemoteClientRequest(
    val name: String,
    val kind: String
)
