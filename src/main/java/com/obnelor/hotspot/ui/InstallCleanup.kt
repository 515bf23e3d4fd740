/*
 * Forwards an installCleanup request for this activity's routerId to the API, from a coroutine.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api

suspend fun RouterActivity.installCleanup(api: Api) = api.installCleanup(routerId)
