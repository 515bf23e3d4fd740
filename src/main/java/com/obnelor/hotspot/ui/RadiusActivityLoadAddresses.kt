/*
 * Fetches a router's addresses by forwarding its id to radiusAddresses.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.RadiusAddress

internal suspend fun Api.loadAddresses(routerId: Int): List<RadiusAddress> = radiusAddresses(routerId)
