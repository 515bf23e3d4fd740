package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

/** Conexión PPPoE del abonado; una dirección vacía es desconectado. */
@Serializable
data class PppoeOnline(val address: String = "", val uptime: String = "")
