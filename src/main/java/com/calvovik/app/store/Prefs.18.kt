package com.calvovik.app.store

import android.content.Context

/**
 * The Context is a plain constructor parameter, not a property, so only initializer code can reach
 * it.
 */
class Prefs(c: Context) {

    /**
     * Every field has a default, so GuestTemplate() is a rule with all seven checks (combine, geo,
     * wifi, time, auth, confirm, BLE) disabled and each level "suggest". Nullable fields use null
     * for "not set", which differs from zero. As a data class, edits go through copy(), and
     * equality compares every field, including the nested corridor and time lists.
     */
    data class GuestTemplate(
        val combineMode: String = "any",
        val combineEnabled: Boolean = false,
        val combineLevel: String = "suggest",
        val geoEnabled: Boolean = false,
        val geoLevel: String = "suggest",
        /** Primary geofence centre, or `null` while none is set. */
        val geoLat: Double? = null,
        val geoLon: Double? = null,
        /** Primary geofence radius in metres, or `null` while none is set. */
        val radiusM: Int? = null,
        val geoMode: String = "zone",
        /** The guest's own saved corridors, each a list of points. */
        val corridors: List<List<GeoPoint>> = emptyList(),
        val gateRadiusM: Int? = null,
        /** Whether this rule's geofence values were taken from the owner's settings. */
        val geoFromOwner: Boolean = false,
        val ownerRadiusMaxM: Int? = null,
        val wifiEnabled: Boolean = false,
        val wifiLevel: String = "suggest",
        val wifiMode: String = "connect",
        val wifiConnectBssid: String = "",
        val wifiConnectSsid: String = "",
        /** BSSIDs of the networks the guest's Wi-Fi is matched against. */
        val wifiBssids: List<String> = emptyList(),
        /** SSIDs of the networks the guest's Wi-Fi is matched against. */
        val wifiSsids: List<String> = emptyList(),
        /** How many of the listed networks must match. */
        val wifiMinMatch: Int = 2,
        val ownerMinMatch: Int? = null,
        val timeEnabled: Boolean = false,
        val timeLevel: String = "suggest",
        /** Recurring weekly time windows. */
        val timeEntries: List<TimeEntry> = emptyList(),
        val authEnabled: Boolean = false,
        val authLevel: String = "suggest",
        val authMode: String? = null,
        val confirmEnabled: Boolean = false,
        val confirmLevel: String = "suggest",
        val requireConfirmation: Boolean? = null,
        val bleEnabled: Boolean = false,
        val bleLevel: String = "suggest",
        /** BLE proximity radius in metres. */
        val bleRadiusM: Int = 3,
        /** Owner-derived ceiling for [bleRadiusM], or `null` when there is none. */
        val ownerBleRadiusMaxM: Int? = null,
    )

}
