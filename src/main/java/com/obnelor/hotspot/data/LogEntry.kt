/*
 * Serializable log record whose time, topics and message all default to empty strings when absent.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class LogEntry(val time: String = "", val topics: String = "", val message: String = "")
