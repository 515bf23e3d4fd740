package com.obnelor.hotspot.data

/** Error de la API con un mensaje legible; [code] es el estado HTTP, si lo hubo. */
class ApiException(message: String, val code: Int? = null) : Exception(message)
