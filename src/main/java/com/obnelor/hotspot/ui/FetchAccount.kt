package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Account
import com.obnelor.hotspot.data.Api

/** The signed-in account. */
suspend fun fetchAccount(api: Api): Account = api.me()
