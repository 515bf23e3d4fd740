/*
 * Requests the API's PPPoE check for a router, sending only its id.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.PppoeCheck
import com.obnelor.hotspot.data.PppoeRouter

suspend fun checkPppoe(api: Api, router: PppoeRouter): PppoeCheck =
    api.pppoeCheck(router.id)
