/*
 * Serializable page of hotspot users; absent fields decode as total 0 and an empty list.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class UsersPage(
    val total: Int = 0,
    val items: List<HotspotUser> = emptyList(),
)
