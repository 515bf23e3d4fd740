package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Plan entry as received from the RADIUS side (snake_case on the wire).
@Serializable
data class RadiusPlan(
    val name: String,
    val price: String = "0",
    val validity: Long = 0,
    val uptime: Long = 0,
    @SerialName("data_mb") val dataMb: Long = 0,
    val upload: String = "",
    val download: String = "",
    @SerialName("shared_users") val sharedUsers: Int = 1,
    val obnelor: Boolean = false,
) {
    // A blank rate side falls back to the other one when building the "up/down" label.
    fun asPlan(): Plan = Plan(
        name = name,
        rateLimit = if (upload.isBlank() && download.isBlank()) "" else
            "${upload.ifBlank { download }}/${download.ifBlank { upload }}",
        upload = upload,
        download = download,
        sharedUsers = sharedUsers,
        isObnelor = obnelor,
        validity = validity,
        uptime = uptime,
        dataMb = dataMb,
        price = price,
    )
}
