package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.OkResponse
import com.obnelor.hotspot.data.RadiusPlan

/** Deletes the RADIUS plan by its name. */
suspend fun removePlan(api: Api, plan: RadiusPlan): OkResponse =
    api.deleteRadiusPlan(plan.name)
