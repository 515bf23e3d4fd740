package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.BillingInfo
import com.obnelor.hotspot.data.PlanChoice

/** Pays the chosen plan with wallet balance. */
suspend fun payWithBalance(api: Api, choice: PlanChoice): BillingInfo = api.renewWithBalance(choice)
