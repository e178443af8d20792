/*
 * Immutable record of one phone number under a host: a type defaulting to "call", radius, optional
 * time window, geo and Wi-Fi flags, share coordinates and webhook settings.
 */
package com.calvovik.app.data

data class HostNumberInfo(
    val host: String,
    val id: Int,
    val phone: String,
    val label: String,
    val type: String = "call",
    val radius: Int = 80,
    val timeFrom: String? = null,
    val timeTo: String? = null,
    val geoAvailable: Boolean = true,
    val wifiAvailable: Boolean = true,
    val wifiMinMatch: Int = 5,
    val shareLat: Double? = null,
    val shareLon: Double? = null,
    val hasAvatar: Boolean = false,
    val webhookMode: String? = null,
    val webhookUrl: String? = null,
    val webhookSecret: String? = null,
    val deviceId: Int? = null
)
