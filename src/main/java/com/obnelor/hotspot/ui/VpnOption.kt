/*
 * Holds a key, title and detail text for one VPN choice.
 */
package com.obnelor.hotspot.ui

internal data class VpnOption(val key: String, val title: String, val detail: String)
