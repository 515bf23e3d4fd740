/*
 * Passes the user's id as a one-element list to Api.deleteUsers and returns the DeletedCount it
 * gives.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.DeletedCount
import com.obnelor.hotspot.data.HotspotUser

suspend fun deleteUser(api: Api, activity: RouterActivity, user: HotspotUser): DeletedCount =
    api.deleteUsers(activity.routerId, listOf(user.id))
