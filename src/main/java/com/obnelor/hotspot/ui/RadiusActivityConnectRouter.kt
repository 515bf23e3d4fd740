/*
 * Connects a router by passing only its id and the IP to radiusConnect.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.RadiusRouter

internal suspend fun Api.connectRouter(router: RadiusRouter, ip: String): RadiusRouter = radiusConnect(router.id, ip)
