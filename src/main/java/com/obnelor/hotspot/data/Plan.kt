/*
 * Holds a plan record that kotlinx.serialization maps to and from snake_case keys through the
 * SerialName annotations.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Name is the only property without a default, so decoding fails when it is absent; every other
 * key falls back to its default, and usersCount stays null unless supplied.
 */
@Serializable
data class Plan(
    @SerialName("id")            val id: String = "",
    @SerialName("name")          val name: String,
    @SerialName("rate_limit")    val rateLimit: String = "",
    @SerialName("upload")        val upload: String = "",
    @SerialName("download")      val download: String = "",
    @SerialName("shared_users")  val sharedUsers: Int = 1,
    @SerialName("is_obnelor")  val isObnelor: Boolean = false,
    @SerialName("validity")      val validity: Long = 0L,
    @SerialName("uptime")        val uptime: Long = 0L,
    @SerialName("data_mb")       val dataMb: Long = 0L,
    @SerialName("lock_mac")      val lockMac: Boolean = false,
    @SerialName("price")         val price: String = "",
    @SerialName("users_count")   val usersCount: Int? = null
)
