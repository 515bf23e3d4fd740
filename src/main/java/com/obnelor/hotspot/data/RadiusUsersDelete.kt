/*
 * Serializes a list of names under the single key names.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class RadiusUsersDelete(val names: List<String>)
