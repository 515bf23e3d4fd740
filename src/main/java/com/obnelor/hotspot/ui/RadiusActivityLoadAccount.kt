/*
 * Fetches the Account through me, a suspending call with no arguments.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Account
import com.obnelor.hotspot.data.Api

internal suspend fun Api.loadAccount(): Account = me()
