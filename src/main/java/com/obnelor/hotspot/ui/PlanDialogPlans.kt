/*
 * Returns the Api's plan list for the router id held by the activity.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.Plan

suspend fun fetchPlansForDialog(api: Api, activity: RouterActivity): List<Plan> = api.plans(activity.routerId)
