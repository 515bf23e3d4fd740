/*
 * Serializable record of a deleted count that decodes to zero when the field is absent.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class DeletedCount(val deleted: Int = 0)
