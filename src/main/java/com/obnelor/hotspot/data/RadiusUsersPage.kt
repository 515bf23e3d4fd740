/*
 * A serializable page of RadiusUser items with a total; fields missing from the input decode as 0
 * and an empty list.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class RadiusUsersPage(
    val total: Int = 0,
    val items: List<RadiusUser> = emptyList(),
)
