package com.obnelor.hotspot.mikrotik

/** Error devuelto por RouterOS. */
class RouterOsException(message: String) : Exception(message)
