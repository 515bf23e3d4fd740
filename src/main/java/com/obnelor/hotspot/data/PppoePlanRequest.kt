/*
 * Serializable plan payload with name, speeds and price, but no id or subscriber count.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class PppoePlanRequest(
    val name: String,
    val upload: String = "",
    val download: String = "",
    val price: String = "0",
)
