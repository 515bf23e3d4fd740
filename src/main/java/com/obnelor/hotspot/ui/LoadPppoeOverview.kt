/*
 * Fetches the PPPoE overview from the API in one suspending call.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.PppoeOverview

suspend fun loadPppoeOverview(api: Api): PppoeOverview =
    api.pppoe()
