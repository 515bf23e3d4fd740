/*
 * Saves a PPPoE plan from a request, returning the plan the API gives back.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.PppoePlan
import com.obnelor.hotspot.data.PppoePlanRequest

suspend fun savePppoePlan(api: Api, plan: PppoePlan?, request: PppoePlanRequest): PppoePlan =
    if (plan == null) {
        api.createPppoePlan(request)
    } else {
        api.updatePppoePlan(plan.id, request)
    }
