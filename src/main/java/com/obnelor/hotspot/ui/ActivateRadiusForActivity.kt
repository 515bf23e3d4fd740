/*
 * Asks the Api to activate RADIUS using the method and reference taken from a RadiusActivity.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.RadiusActivation
import com.obnelor.hotspot.data.RadiusActivationRequest

/**
 * Unlike activateDefaultRadius, withBalance is not passed here, so the request keeps its default
 * value for it.
 */
suspend fun activateRadiusForActivity(api: Api, activity: RadiusActivity): RadiusActivation =
    api.activateRadius(RadiusActivationRequest(method = activity.method, reference = activity.reference))
