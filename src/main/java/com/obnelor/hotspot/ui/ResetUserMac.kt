/*
 * Calls Api.resetMac with the activity's router id and the user's id, returning its OkResponse.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.HotspotUser
import com.obnelor.hotspot.data.OkResponse

suspend fun resetUserMac(api: Api, activity: RouterActivity, user: HotspotUser): OkResponse =
    api.resetMac(activity.routerId, user.id)
