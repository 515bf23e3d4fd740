/*
 * Returns the subscriber list from the API's pppoeCollect call as is.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.Subscriber

suspend fun loadSubscribers(api: Api): List<Subscriber> =
    api.pppoeCollect()
