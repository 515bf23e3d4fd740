/*
 * Serializable result flags where an absent ok decodes as true and an absent page as false.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class NoticeResult(val ok: Boolean = true, val page: Boolean = false)
