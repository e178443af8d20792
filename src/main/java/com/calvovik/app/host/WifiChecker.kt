/*
 * Evaluates each enabled Wi-Fi trigger from Prefs against either the current scan results or the
 * BSSID of the joined Wi-Fi network, returning a result per trigger id and mirroring the counts
 * into AppState.wifiMatches. start() registers a callback that keeps connectedBssid current and
 * seeds it once; stop() unregisters it. Without start(), connectedBssid stays null and connect
 * triggers never match.
 */
package com.calvovik.app.host

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import com.calvovik.app.data.AppState
import com.calvovik.app.store.Prefs
import java.util.Locale

/**
 * Checks trigger sets for Wi-Fi environments.
 *
 * Fingerprint mode reads the scan list.
 * Connect mode registers a lightweight NetworkCallback, caches the connected BSSID, and
 * matches it against the configured value — no location permission is requested here.
 *
 * Uniqueness here is the TOTAL configured BSSID count (not what appears in range right
 * now).
 */
class WifiChecker(private val ctx: Context) {
    private val wifiManager =
        ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivityManager =
        ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Volatile because network callbacks write this on a ConnectivityManager thread while check()
     * reads it from its caller.
     */
    @Volatile
    var connectedBssid: String? = null
        private set

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    fun start() {
        val onCaps: (NetworkCapabilities) -> Unit = { caps ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The redacted placeholder becomes null, so it can never equal a configured BSSID.
                connectedBssid =
                    (runCatching { caps.transportInfo }.getOrNull() as? WifiInfo)
                        ?.bssid
                        ?.takeIf { it != "02:00:00:00:00:00" }  // redacted without location permission
            } else {
                // Before API 31, fall back to WifiManager's own connection info.
                updateConnectedBssid()
            }
        }

        // FLAG_INCLUDE_LOCATION_INFO asks the system to keep the BSSID in transportInfo instead of
        // redacting it.
        networkCallback = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            object : ConnectivityManager.NetworkCallback(
                ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO
            ) {
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = onCaps(caps)
                /**
                 * Clearing on loss keeps a stale BSSID from holding a connect trigger matched.
                 */
                override fun onLost(network: Network) { connectedBssid = null }
            }
        } else {
            object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = onCaps(caps)
                override fun onLost(network: Network) { connectedBssid = null }
            }
        }
        try {
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()
            // If this throws, networkCallback stays set, so stop() still tries to unregister it
            // and ignores any failure.
            connectivityManager.registerNetworkCallback(request, networkCallback!!)
        } catch (_: Exception) { /* permission or service unavailable — degrade gracefully */ }
        // Seeds the cache at once, since no callback may have fired before the first check().
        updateConnectedBssid()
    }

    fun stop() {
        networkCallback?.let {
            try { connectivityManager.unregisterNetworkCallback(it) } catch (_: Exception) {}
        }
        // connectedBssid keeps its last value after stop(); only the callback reference is
        // cleared.
        networkCallback = null
    }

    @Suppress("DEPRECATION")
    private fun updateConnectedBssid() {
        // Reads the BSSID from WifiManager's connection info; on failure the cached value stays.
        try {
            connectedBssid = wifiManager.connectionInfo?.bssid?.takeIf { it != "02:00:00:00:00:00" }
        } catch (_: Exception) {}
    }

    fun check(): Map<String, WifiMatchResult> {
        val configured = Prefs.allWifiTriggers()
        if (configured.isEmpty()) return emptyMap()
        // A failed or null scan gives an empty set, so every fingerprint trigger sees 0 matches;
        // BSSIDs are uppercased so letter case in the config doesn't matter.
        val scanned = (try {
            wifiManager.scanResults
        } catch (_: Exception) { emptyList() })
            ?.map { it.BSSID.uppercase(Locale.ROOT) }?.toSet() ?: emptySet()

        val results = mutableMapOf<String, WifiMatchResult>()
        configured.forEach { (id, t) ->
            if (!t.enabled) return@forEach
            // Triggers with any other mode get no entry in the results.
            when (t.mode) {
                "fingerprint" -> {
                    val configured = t.bssids.map { it.uppercase(Locale.ROOT) }.toSet()
                    val matched = scanned.intersect(configured).size
                    // Example: 5 configured BSSIDs, 3 visible, minMatch 2 gives matched 3 and
                    // success true.
                    val success = matched >= t.minMatch
                    results[id] = WifiMatchResult(success, matched, configured.size, t.minMatch)
                    AppState.wifiMatches[id] = matched to t.minMatch
                }
                "connect" -> {
                    val expected = t.connectBssid.uppercase(Locale.ROOT)
                    val matched = connectedBssid?.uppercase(Locale.ROOT) == expected
                    // Connect mode reports like a one-item fingerprint: 1 of 1 against threshold 1
                    // when matched, otherwise 0 of 1.
                    results[id] = WifiMatchResult(matched, if (matched) 1 else 0, 1, 1)
                    AppState.wifiMatches[id] = (if (matched) 1 else 0) to 1
                }
            }
        }
        return results
    }
}
