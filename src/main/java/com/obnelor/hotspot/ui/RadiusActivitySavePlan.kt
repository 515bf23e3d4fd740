package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.RadiusPlan
import com.obnelor.hotspot.data.RadiusPlanRequest

// Creates a new plan when none is given, otherwise updates the existing one by name.
internal suspend fun Api.savePlan(plan: RadiusPlan?, request: RadiusPlanRequest): RadiusPlan = if (plan == null) createRadiusPlan(request) else updateRadiusPlan(plan.name, request)
