/*
 * Suspends to fetch server information from the API and returns it unchanged.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.ServerInfo

internal suspend fun fetchInfo(api: Api): ServerInfo {
    return api.info()
}
