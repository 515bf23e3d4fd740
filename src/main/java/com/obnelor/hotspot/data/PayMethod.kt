/*
 * Holds one serializable payment method; any absent field takes its default.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

/**
 * An omitted currency decodes as "USD"; other omitted fields decode empty.
 */
@Serializable
data class PayMethod(
    val name: String = "",
    val country: String = "",
    val currency: String = "USD",
    val details: List<PayDetail> = emptyList(),
    val note: String = "",
)
