/*
 * Deletes users by forwarding the name list unchanged to radiusDeleteUsers.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.DeletedCount

internal suspend fun Api.deleteUsers(names: List<String>): DeletedCount = radiusDeleteUsers(names)
