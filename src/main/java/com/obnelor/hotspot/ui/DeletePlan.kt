/*
 * Asks the Api to delete one plan, by router id and plan name.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.OkResponse
import com.obnelor.hotspot.data.Plan

suspend fun deletePlan(api: Api, activity: RouterActivity, plan: Plan): OkResponse =
    api.deletePlan(activity.routerId, plan.name)
