/*
 * Fetches the RadiusOverview through radius, a suspending call with no arguments.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.RadiusOverview

internal suspend fun Api.loadRadius(): RadiusOverview = radius()
