/*
 * Adds a discovered device once per key, re-rendering only while no credentials are set.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.mikrotik.MikrotikDevice

internal fun addDevice(activity: DiscoverActivity, dev: MikrotikDevice) {
    if (activity.devices.any { it.key == dev.key }) return
    activity.devices.add(dev)
    if (activity.creds == null) activity.render()
}
