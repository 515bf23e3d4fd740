/*
 * Disconnects a router by passing only its id to radiusDisconnect.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.RadiusRouter

internal suspend fun Api.disconnectRouter(router: RadiusRouter): RadiusRouter = radiusDisconnect(router.id)
