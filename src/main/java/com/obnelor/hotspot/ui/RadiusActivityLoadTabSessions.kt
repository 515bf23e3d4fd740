/*
 * Fetches the session list through radiusSessions, a suspending call without arguments.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.RadiusSession

internal suspend fun Api.loadSessions(): List<RadiusSession> = radiusSessions()
