/*
 * Holds two serializable strings, real and virtual.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

/**
 * Fields missing from input decode as empty strings.
 */
@Serializable
data class PoolExample(
    val real: String = "",
    val virtual: String = "",
)
