package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.PaymentReport
import com.obnelor.hotspot.data.PaymentRequest
import com.obnelor.hotspot.data.PlanChoice

/** Reports a payment for the chosen plan. */
suspend fun reportPayment(api: Api, choice: PlanChoice, method: String, reference: String): PaymentReport =
    api.reportPayment(
        PaymentRequest(choice.routers, choice.remoteAccess, choice.pools, choice.months, method, reference,
            choice.plan, choice.pppoe, choice.shop)
    )
