/*
 * Switches cleanup on or off for this activity's routerId, following the on flag.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api

suspend fun RouterActivity.setCleanupEnabled(api: Api, on: Boolean) =
    api.setCleanupEnabled(routerId, on)
