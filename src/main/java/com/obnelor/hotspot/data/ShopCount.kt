/*
 * Pairs a count with a total; kotlinx serialization uses zero for either missing field.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class ShopCount(val count: Int = 0, val total: Int = 0)
