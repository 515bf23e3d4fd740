package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.RadiusOverview

/** Loads the RADIUS overview. */
suspend fun fetchRadiusOverview(api: Api): RadiusOverview = api.radius()
