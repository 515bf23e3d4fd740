package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.OkResponse

/** Removes the RADIUS central. */
suspend fun removeCentral(api: Api): OkResponse = api.removeRadiusCentral()
