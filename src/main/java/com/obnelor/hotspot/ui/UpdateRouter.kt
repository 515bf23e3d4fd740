package com.obnelor.hotspot.ui

import android.widget.EditText
import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.RouterDevice
import com.obnelor.hotspot.data.RouterUpdate

/**
 * Port and domain are read from the fields at call time.
 */
suspend fun RouterActivity.updateRouter(api: Api, name: String, fPort: EditText, fDns: EditText): RouterDevice {
    // A whitespace-only domain becomes an empty string.
    val body = RouterUpdate(
        name = name,
        // non-numeric port input is sent as null, otherwise clamped to the valid TCP port range
        apiPort = fPort.text.toString().toIntOrNull()?.coerceIn(1, 65535),
        hotspotDns = fDns.text.toString().trim(),
    )
    return api.updateRouter(routerId, body)
}
