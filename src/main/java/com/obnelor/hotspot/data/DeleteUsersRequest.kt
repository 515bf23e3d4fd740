package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

/** Fichas a borrar de un router, por id. */
@Serializable
data class DeleteUsersRequest(val ids: List<String>)
