/*
 * A null plan creates a new one from request; otherwise the named plan is updated with it.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.Plan
import com.obnelor.hotspot.data.PlanRequest

suspend fun savePlan(api: Api, activity: RouterActivity, plan: Plan?, request: PlanRequest): Plan =
    if (plan == null) api.createPlan(activity.routerId, request)
    else api.updatePlan(activity.routerId, plan.name, request)
