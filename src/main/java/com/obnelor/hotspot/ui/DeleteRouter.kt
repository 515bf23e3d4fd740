/*
 * Asks the API to delete the router identified by this activity's routerId.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api

suspend fun RouterActivity.deleteRouter(api: Api) = api.deleteRouter(routerId)
