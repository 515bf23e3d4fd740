package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.RadiusActivation
import com.obnelor.hotspot.data.RadiusActivationRequest

/** Activates RADIUS paid with the account balance. */
suspend fun activateDefaultRadius(api: Api): RadiusActivation =
    api.activateRadius(RadiusActivationRequest(withBalance = true))
