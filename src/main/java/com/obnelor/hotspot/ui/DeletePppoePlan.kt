/*
 * Asks the API to delete a PPPoE plan by id, returning its OkResponse.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.OkResponse
import com.obnelor.hotspot.data.PppoePlan

suspend fun deletePppoePlan(api: Api, plan: PppoePlan): OkResponse =
    api.deletePppoePlan(plan.id)
