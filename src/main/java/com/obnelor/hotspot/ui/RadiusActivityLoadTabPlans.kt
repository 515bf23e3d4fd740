/*
 * Fetches the plan list through radiusPlans, a suspending call without arguments.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.RadiusPlan

internal suspend fun Api.loadPlans(): List<RadiusPlan> = radiusPlans()
