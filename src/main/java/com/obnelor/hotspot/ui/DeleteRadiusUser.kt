package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.DeletedCount
import com.obnelor.hotspot.data.RadiusUser

/** Deletes a RADIUS user by username; returns the deleted count. */
suspend fun deleteRadiusUser(api: Api, user: RadiusUser): DeletedCount =
    api.radiusDeleteUsers(listOf(user.username))
