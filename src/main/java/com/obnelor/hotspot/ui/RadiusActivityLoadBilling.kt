/*
 * Fetches BillingInfo through billing, a suspending call with no arguments.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.BillingInfo

internal suspend fun Api.loadBilling(): BillingInfo = billing()
