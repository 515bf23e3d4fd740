/*
 * Forwards an enableQr request for this activity's routerId to the API, from a coroutine.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api

suspend fun RouterActivity.enableQr(api: Api) = api.enableQr(routerId)
