/*
 * Deletes all the given user ids from this activity's router in one API call.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api

suspend fun RouterActivity.deleteSelected(api: Api, ids: List<String>) =
    api.deleteUsers(routerId, ids)
