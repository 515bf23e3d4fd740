/*
 * Removes an active session from this activity's router, passing only the session's id.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.ActiveSession
import com.obnelor.hotspot.data.Api

suspend fun RouterActivity.kickSession(api: Api, session: ActiveSession) = api.kick(routerId, session.id)
