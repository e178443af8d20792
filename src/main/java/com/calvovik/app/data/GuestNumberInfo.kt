/*
 * Immutable per-number record kept in a guest's list, with optional time window and coordinates.
 */
package com.calvovik.app.data

/**
 * Omitted fields default: type "call", radius 80, geo and Wi-Fi on, Wi-Fi minimum match 5.
 */
data class GuestNumberInfo(
    val id: Int,
    val label: String,
    val type: String = "call",
    val deviceId: Int? = null,
    val radius: Int = 80,
    val timeFrom: String? = null,
    val timeTo: String? = null,
    val geoAvailable: Boolean = true,
    val wifiAvailable: Boolean = true,
    val wifiMinMatch: Int = 5,
    val shareLat: Double? = null,
    val shareLon: Double? = null,
    // Avatar hinterlegt?
    val hasAvatar: Boolean = false,
)
