/*
 * Shows which Wi-Fi a rule uses and, when not locked, offers two buttons that capture it from the
 * device. "Use current" stores the connected network's BSSID and SSID in connect mode. "Snapshot"
 * copies the latest scan results into fingerprint mode. Both write through save with a transform
 * of the template and report the outcome through snack, and the status line reads the same
 * template fields they write.
 */
package com.calvovik.app.ui

import android.content.Context
import android.net.wifi.WifiManager
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calvovik.app.R
import com.calvovik.app.store.Prefs

/**
 * Wi-Fi of a rule: the network the phone is connected to ("connect" mode), or a snapshot of the
 * networks around ("fingerprint" mode, matched when enough of them are seen).
 */
@Composable
internal fun WifiInlineEditor(
    context: Context,
    template: Prefs.GuestTemplate,
    simpleLook: Boolean,
    isIncoming: Boolean,
    locked: Boolean,
    save: ((Prefs.GuestTemplate) -> Prefs.GuestTemplate) -> Unit,
    snack: (String) -> Unit,
) {
    StatusLine(when {
        // Fingerprint mode shows the number of stored BSSIDs next to wifiMinMatch.
        template.wifiMode == "fingerprint" -> stringResource(R.string.automation_wifi_state_fp, template.wifiBssids.size, template.wifiMinMatch)
        template.wifiConnectBssid.isNotBlank() ->
            stringResource(R.string.automation_wifi_chosen, template.wifiConnectSsid.ifBlank { template.wifiConnectBssid })
        else -> stringResource(R.string.automation_wifi_not_connected)
    })
    if (locked) return
    // When wm is null, the buttons report no connection or an empty snapshot.
    val wm = context.applicationContext.getSystemService(WifiManager::class.java)
    Row {
        TextButton({
            @Suppress("DEPRECATION") val info = wm?.connectionInfo
            // A blank BSSID or the placeholder "02:00:00:00:00:00" counts as not connected.
            val bssid = info?.bssid?.takeIf { it.isNotBlank() && it != "02:00:00:00:00:00" }
            if (bssid == null) snack(context.getString(R.string.automation_wifi_not_connected))
            else {
                // WifiManager returns the SSID in quotes, so they are stripped; "<unknown ssid>"
                // is stored as an empty string.
                val ssid = info.ssid.orEmpty().removeSurrounding("\"").takeIf { it != "<unknown ssid>" }.orEmpty()
                save { it.copy(wifiMode = "connect", wifiConnectBssid = bssid, wifiConnectSsid = ssid) }
                snack(context.getString(R.string.automation_wifi_saved_msg))
            }
        }) { Text(stringResource(R.string.automation_wifi_use_current)) }
        TextButton({
            // scanResults returns the last scan and does not start a new one; a SecurityException
            // is treated as no networks seen.
            val seen = try { wm?.scanResults.orEmpty() } catch (_: SecurityException) { emptyList() }
            if (seen.isEmpty()) snack(context.getString(R.string.automation_wifi_fp_empty))
            else {
                // Both lists are built from the same results, so index i of the BSSIDs matches
                // index i of the SSIDs; wifiMinMatch is left as it is.
                save { it.copy(wifiMode = "fingerprint", wifiBssids = seen.map { r -> r.BSSID }, wifiSsids = seen.map { r -> r.SSID.orEmpty() }) }
                snack(context.getString(R.string.automation_wifi_added_n, seen.size))
            }
        }) { Text(stringResource(R.string.automation_wifi_snapshot)) }
    }
}
