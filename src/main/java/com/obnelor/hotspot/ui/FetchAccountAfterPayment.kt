package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Account
import com.obnelor.hotspot.data.Api

/** Re-reads the account after a payment with balance. */
suspend fun fetchAccountAfterPayment(api: Api): Account = api.me()
