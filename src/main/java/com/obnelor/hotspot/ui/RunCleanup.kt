/*
 * Forwards a runCleanup request for this activity's routerId to the API, from a coroutine.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api

suspend fun RouterActivity.runCleanup(api: Api) = api.runCleanup(routerId)
