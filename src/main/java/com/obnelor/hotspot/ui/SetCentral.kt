package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.RadiusRouter

/** Sets the RADIUS central router by id and IP; returns the router. */
suspend fun setCentral(api: Api, id: Int, ip: String): RadiusRouter =
    api.setRadiusCentral(id, ip)
