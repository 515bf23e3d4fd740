/*
 * Calls the API's pppoeNotice with the router's id and returns its NoticeResult.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.NoticeResult
import com.obnelor.hotspot.data.PppoeRouter

suspend fun noticePppoe(api: Api, router: PppoeRouter): NoticeResult =
    api.pppoeNotice(router.id)
