package com.calvovik.app.store

import com.calvovik.app.data.ObjAccess

/**
 * These nested types are plain nested classes, not inner ones, so each can be built and compared
 * without any Prefs instance.
 */
class Prefs {

    // Vorlage für die Guest-Einstellungen (Kombination, Geo, WLAN, Zeit, Auth, Bestätigung, BLE).
    data class GuestTemplate(
        val combineMode: String,
        val combineEnabled: Boolean,
        val combineLevel: String,
        val geoEnabled: Boolean,
        val geoLevel: String,
        val geoLat: Double?,
        val geoLon: Double?,
        val radiusM: Int?,
        val geoMode: String,
        val corridors: List<List<GeoPoint>>,
        val gateRadiusM: Int?,
        val geoFromOwner: Boolean,
        val ownerRadiusMaxM: Int?,
        val wifiEnabled: Boolean,
        val wifiLevel: String,
        val wifiMode: String,
        val wifiConnectBssid: String,
        val wifiConnectSsid: String,
        val wifiBssids: List<String>,
        val wifiSsids: List<String>,
        val wifiMinMatch: Int,
        val ownerMinMatch: Int?,
        val timeEnabled: Boolean,
        val timeLevel: String,
        val timeEntries: List<TimeEntry>,
        val authEnabled: Boolean,
        val authLevel: String,
        val authMode: String,
        val confirmEnabled: Boolean,
        val confirmLevel: String,
        val requireConfirmation: Boolean?,
        val bleEnabled: Boolean,
        val bleLevel: String,
        val bleRadiusM: Int,
        val ownerBleRadiusMaxM: Int?,
    )

    /**
     * Only email has a default, so an account can be built from host, deviceId and deviceSecret
     * alone. As a data class, equality covers all four fields, so two accounts that differ only in
     * email, or email null versus set, are not equal.
     */
    data class OwnerAccount(
        val host: String,
        val deviceId: String,
        val deviceSecret: String,
        val email: String? = null,
    )

    // Ein lokal festgehaltenes BLE-Auslöse-Event mit Ergebnis und Anzeigetext.
    data class PendingBleFireEvent(
        val ts: Long,
        val localKeyId: Int,
        val bleId: Int,
        val outcome: String,
        val label: String,
    )

    // Noch nicht abgeschlossene Schlüsselübergabe an einen Host.
    data class PendingHostKey(
        val localId: Int,
        val userKey: String,
        val label: String,
        val numberIds: List<Int>,
        val forceWhenBusy: Boolean,
        val bundleCipher: String,
        val kGuestB64: String,
        val nativeOnly: Boolean = false,
        val orgCode: String = "",
        val orgId: Int = 0,
        val delegateDepth: Int = 0,
        val orgLabels: Map<Int, String> = emptyMap(),
        val bleIds: List<Int> = emptyList(),
        val access: Map<Int, ObjAccess> = emptyMap(),
        val host: String,
    )

}
