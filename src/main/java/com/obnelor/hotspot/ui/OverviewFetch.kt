/*
 * Fetches the Overview for the activity's router id from the Api.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.Overview

suspend fun fetchOverview(api: Api, activity: RouterActivity): Overview = api.overview(activity.routerId)
