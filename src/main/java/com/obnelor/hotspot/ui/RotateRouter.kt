/*
 * Calls Api.rotate for the activity's router id and returns the resulting RouterDevice.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.RouterDevice

suspend fun rotateRouter(api: Api, activity: RouterActivity): RouterDevice = api.rotate(activity.routerId)
