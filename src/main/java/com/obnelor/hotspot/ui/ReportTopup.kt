package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.TopupReport
import com.obnelor.hotspot.data.TopupRequest

/** Reports a wallet top-up payment. */
suspend fun reportTopup(api: Api, amount: String, method: String, reference: String): TopupReport =
    api.reportTopup(TopupRequest(amount, method, reference))
