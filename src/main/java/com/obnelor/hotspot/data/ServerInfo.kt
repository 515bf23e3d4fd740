/*
 * Holds settings read from JSON, such as whether registration is open, trial length, VPN types and
 * support contacts, with each snake_case key mapped to a camelCase property.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object that leaves out any key, even an empty object,
 * still decodes.
 */
@Serializable
data class ServerInfo(
    @SerialName("brand_name")
    val brandName: String = "ObneLor",
    @SerialName("registration_open")
    val registrationOpen: Boolean = true,
    @SerialName("trial_days")
    val trialDays: Int = 7,
    @SerialName("vpn_types")
    val vpnTypes: List<String> = emptyList(),
    @SerialName("support_contact")
    val supportContact: String = "",
    @SerialName("support_whatsapp")
    val supportWhatsapp: String = "",
    @SerialName("support_link")
    val supportLink: String = "",
    @SerialName("help_video_url")
    val helpVideoUrl: String = "",
)
