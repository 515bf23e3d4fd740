package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.BillingInfo

/** Loads the billing info from the API. */
suspend fun loadBillingInfo(api: Api): BillingInfo = api.billing()
