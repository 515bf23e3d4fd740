/*
 * Serializable router record; every field except id falls back to its default when absent from
 * input.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class PppoeRouter(
    val id: Int,
    val name: String = "",
    val status: String = "",
    val notice: Boolean = false
)
