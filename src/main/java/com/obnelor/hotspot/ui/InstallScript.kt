/*
 * Connects to the router with the stored credentials and runs the setup script, closing the
 * connection even on failure.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.mikrotik.MikrotikInstaller
import com.obnelor.hotspot.mikrotik.RouterOsApi

internal fun installScript(creds: DiscoverActivity.Creds, script: String) {
    RouterOsApi.connect(creds.host, creds.port, creds.user, creds.password).use { r ->
        MikrotikInstaller.runSetupScript(r, script)
    }
}
