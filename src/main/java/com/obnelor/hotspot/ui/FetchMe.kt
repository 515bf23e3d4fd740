package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Account
import com.obnelor.hotspot.data.Api

/** Loads the current account. */
suspend fun fetchMe(api: Api): Account = api.me()
