package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

/** Borrado de la propia cuenta, confirmado con la contraseña. */
@Serializable
data class DeleteMeRequest(val password: String)
