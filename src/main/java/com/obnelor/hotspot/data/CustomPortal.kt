package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Plantilla de portal subida como ZIP; [size] en bytes. */
@Serializable
data class CustomPortal(
    val id: Int,
    val name: String = "",
    val files: Int = 0,
    val size: Long = 0,
    @SerialName("created_at") val createdAt: String? = null,
)
