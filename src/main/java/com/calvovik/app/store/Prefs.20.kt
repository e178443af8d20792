package com.calvovik.app.store

class Prefs {

    // Snapshot settings
    data class SnapshotConfig(
        val enabled: Boolean = false,
        val url: String = "",
        val authType: String = "none",
        val authValue: String = "",
        val authHeader: String = "",
        val intervalSec: Int = 5,
        val showWhen: String = "call",
        val contentType: String = "jpeg"
    )
    data class WifiTrigger(
        val mode: String,
        val bssids: List<String>,
        val ssids: List<String> = emptyList(),
        val minMatch: Int,
        val connectBssid: String,
        val connectSsid: String,
        val enabled: Boolean
    )

    /**
     * contains() checks only the minute; weekdays are not consulted there.
     */
    data class TimeEntry(val weekdays: Set<Int>, val fromMin: Int, val toMin: Int) {
        fun isExact(): Boolean = fromMin == toMin

        // A range with fromMin > toMin wraps past midnight.
        fun contains(nowMin: Int): Boolean = when {
            // Equal bounds mean one exact minute, not the whole day.
            fromMin == toMin -> nowMin == fromMin
            // Both ends are inclusive, so a 540 to 1020 range still matches at 1020.
            fromMin <  toMin -> nowMin in fromMin..toMin
            else             -> nowMin >= fromMin || nowMin <= toMin
        }

    }
}
