/*
 * Sends the first string of the option pair at index i as the new VPN choice for this activity's
 * routerId; an index outside opts throws.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api

suspend fun RouterActivity.changeVpnTo(api: Api, opts: List<Pair<String, String>>, i: Int) =
    api.changeVpn(routerId, opts[i].first)
