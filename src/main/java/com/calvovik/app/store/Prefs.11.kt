package com.calvovik.app.store

import android.content.SharedPreferences

// This file holds part of the Prefs object: the accessors for per-number snapshot settings,
// guest stream permissions, incoming streams, bundle rebuild retries, the crash flag,
// and the stored BLE objects and host numbers. Members used here but declared elsewhere:
//   fun getServerHost(): String
//   private fun readBackup(name: String): String?
//   private fun writeBackup(name: String, value: String)
//   fun kref(host: String, keyId: Int): String
//   class SnapshotConfig
object Prefs {
    private const val CRASHED = "crashed"

    private lateinit var sp: SharedPreferences

    fun setKeyWelcome(host: String, keyId: Int, text: String) {
        // Blank text removes the key instead of storing whitespace.
        if (text.isBlank()) sp.edit().remove("welcome_k${kref(host, keyId)}").apply()
        else sp.edit().putString("welcome_k${kref(host, keyId)}", text).apply()
    }

    fun getAllowGuestStream(host: String, keyId: Int, numberId: Int): Boolean {
        // Defaults to true, so guest streaming is allowed until it is explicitly turned off.
        return sp.getBoolean("stream_allow_${kref(host, keyId)}_$numberId", true)
    }

    fun setAllowGuestStream(host: String, keyId: Int, numberId: Int, allow: Boolean) {
        sp.edit().putBoolean("stream_allow_${kref(host, keyId)}_$numberId", allow).apply()
    }

    /**
     * Values are kept as strings in a string set, and any entry that does not parse as an Int is
     * dropped.
     */
    fun getIncomingStreamsAllowed(localKeyId: Int): Set<Int> =
        (sp.getStringSet("streams_in_$localKeyId", emptySet()) ?: emptySet()).mapNotNull { it.toIntOrNull() }.toSet()

    fun setIncomingStreamsAllowed(localKeyId: Int, allowed: Set<Int>) {
        sp.edit().putStringSet("streams_in_$localKeyId", allowed.map { it.toString() }.toSet()).apply()
    }

    fun getSnapshot(numberId: Int): SnapshotConfig {
        // Missing keys give these defaults: disabled, empty URL, auth "none", a 5 second interval,
        // shown on "call", and "jpeg".
        return SnapshotConfig(
            sp.getBoolean("snap_on_$numberId", false),
            sp.getString("snap_url_$numberId", "") ?: "",
            sp.getString("snap_auth_$numberId", "none") ?: "none",
            sp.getString("snap_val_$numberId", "") ?: "",
            sp.getString("snap_hdr_$numberId", "") ?: "",
            sp.getInt("snap_int_$numberId", 5),
            sp.getString("snap_when_$numberId", "call") ?: "call",
            sp.getString("snap_ct_$numberId", "jpeg") ?: "jpeg",
        )
    }

    fun setSnapshot(numberId: Int, c: SnapshotConfig) {
        sp.edit()
            .putBoolean("snap_on_$numberId", c.enabled)
            .putString("snap_url_$numberId", c.url)
            .putString("snap_auth_$numberId", c.authType)
            .putString("snap_val_$numberId", c.authValue)
            .putString("snap_hdr_$numberId", c.authHeader)
            .putInt("snap_int_$numberId", c.intervalSec)
            .putString("snap_when_$numberId", c.showWhen)
            .putString("snap_ct_$numberId", c.contentType)
            .apply()
    }

    fun getIncomingSnapshot(localKeyId: Int, numberId: Int): SnapshotConfig? {
        val k = "snap_in_${localKeyId}_$numberId"
        // The "_url" key marks whether an incoming snapshot exists. getIncomingSnapshotIds also
        // lists entries by "_url", so an entry without it is invisible to both.
        if (!sp.contains("${k}_url")) return null
        return SnapshotConfig(
            sp.getBoolean("${k}_on", false),
            sp.getString("${k}_url", "") ?: "",
            sp.getString("${k}_auth", "none") ?: "none",
            sp.getString("${k}_val", "") ?: "",
            sp.getString("${k}_hdr", "") ?: "",
            sp.getInt("${k}_int", 5),
            sp.getString("${k}_when", "call") ?: "call",
            sp.getString("${k}_ct", "jpeg") ?: "jpeg",
        )
    }

    fun getIncomingSnapshotIds(localKeyId: Int): List<Int> {
        val prefix = "snap_in_${localKeyId}_"
        // The trailing underscore keeps local key 1 from matching key 12's entries. Example:
        // prefix "snap_in_3_" with key "snap_in_3_12_url" gives number 12.
        return sp.all.keys.filter { it.startsWith(prefix) && it.endsWith("_url") }
            .mapNotNull { it.removePrefix(prefix).removeSuffix("_url").toIntOrNull() }
    }

    fun setIncomingSnapshot(localKeyId: Int, numberId: Int, c: SnapshotConfig?) {
        val k = "snap_in_${localKeyId}_$numberId"
        val ed = sp.edit()
        // Passing null removes all eight keys, including "_url", so getIncomingSnapshot returns
        // null afterwards.
        if (c == null) listOf("_on", "_url", "_auth", "_val", "_hdr", "_int", "_when", "_ct").forEach { ed.remove(k + it) }
        else ed.putBoolean("${k}_on", c.enabled).putString("${k}_url", c.url).putString("${k}_auth", c.authType)
            .putString("${k}_val", c.authValue).putString("${k}_hdr", c.authHeader).putInt("${k}_int", c.intervalSec)
            .putString("${k}_when", c.showWhen).putString("${k}_ct", c.contentType)
        ed.apply()
    }

    // Pending bundle rebuilds, stored as kref entries of the form "keyId@host".
    fun markBundleNeedsRebuild(host: String, keyId: Int) {
        // The set returned by getStringSet must not be modified, so a copy is edited and stored as
        // a new set.
        val set = (sp.getStringSet("bundle_retry", emptySet()) ?: emptySet()).toMutableSet()
        set.add(kref(host, keyId))
        sp.edit().putStringSet("bundle_retry", set).apply()
    }

    fun clearBundleRebuild(host: String, keyId: Int) {
        val set = (sp.getStringSet("bundle_retry", emptySet()) ?: emptySet()).toMutableSet()
        set.remove(kref(host, keyId))
        sp.edit().putStringSet("bundle_retry", set).apply()
    }

    fun pendingBundleRebuilds(): List<Pair<String?, Int>> =
        (sp.getStringSet("bundle_retry", emptySet()) ?: emptySet()).mapNotNull { s ->
            val keyId = s.substringBefore('@').toIntOrNull() ?: return@mapNotNull null
            val host = s.substringAfter('@', "").ifBlank { null }
            host to keyId
        }

    var crashed: Boolean
        get() = sp.getBoolean(CRASHED, false)
        set(v) {
            sp.edit().putBoolean(CRASHED, v).apply()
        }

    fun markCrashedSync() {
        // Uses commit() rather than apply() so the flag is on disk before returning, which matters
        // if the process is about to die; the crashed setter's apply() writes asynchronously and
        // may not get that far.
        sp.edit().putBoolean(CRASHED, true).commit()
    }

    // --- BLE objects ---
    // Entries without a stored secret are skipped.
    fun getBleObjects(): List<com.calvovik.app.data.BleObject> {
        // Reads the pref first, then the backup copy, and otherwise starts from an empty list.
        val raw = sp.getString("ble_objects", null) ?: readBackup("ble_objects") ?: "[]"
        // A parse failure or a missing "id" returns an empty list for all objects, not only the
        // bad entry.
        return try {
            val arr = org.json.JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.getJSONObject(i)
                val secret = o.optString("secret", "")
                if (secret.isEmpty()) return@mapNotNull null
                com.calvovik.app.data.BleObject(
                    id = o.getInt("id"), label = o.optString("label", ""),
                    ownerSecret = android.util.Base64.decode(secret, android.util.Base64.NO_WRAP),
                    ownerDeviceId = o.optInt("did", 0), counter = o.optLong("ctr", 0),
                    rssiThreshold = o.optInt("rssi", -70),
                    lastSeenAt = o.optLong("seen", 0), lastSeenRssi = o.optInt("seen_rssi", 0) )
            }
        } catch (e: Exception) { emptyList() }
    }

    fun saveBleObjects(list: List<com.calvovik.app.data.BleObject>) {
        val arr = org.json.JSONArray()
        list.forEach {
            arr.put(org.json.JSONObject()
                .put("id", it.id).put("label", it.label)
                .put("secret", android.util.Base64.encodeToString(it.ownerSecret, android.util.Base64.NO_WRAP))
                .put("did", it.ownerDeviceId).put("ctr", it.counter).put("rssi", it.rssiThreshold)
                .put("seen", it.lastSeenAt).put("seen_rssi", it.lastSeenRssi) )
        }
        val json = arr.toString()
        // A failed commit is ignored, and the backup is still written.
        try { sp.edit().putString("ble_objects", json).commit() } catch (e: Exception) {}
        writeBackup("ble_objects", json)
    }

    // Host numbers stored as JSON, falling back to the backup copy when the pref is missing.
    fun getHostNumbers(): List<com.calvovik.app.data.HostNumberInfo> {
        val raw = sp.getString("host_numbers", null) ?: readBackup("host_numbers") ?: "[]"
        // Any bad entry, such as one without "id", throws and empties the whole list, not just
        // that entry.
        return try {
            val arr = org.json.JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A missing or blank "host" falls back to the current server host.
                val host = o.optString("host").ifBlank { getServerHost() }
                com.calvovik.app.data.HostNumberInfo(
                    host = host,
                    id = o.getInt("id"), phone = o.optString("phone", ""), label = o.optString("label", ""),
                    primaryAction = o.optString("type", "call"),
                    geofenceRadiusM = o.optInt("radius", 80),
                    geofenceEnabled = o.optBoolean("geo", true),
                    wifiEnabled = o.optBoolean("wifi", true),
                    wifiMinPresent = o.optInt("wifiMin", 5),
                    lat = if (o.has("lat")) o.getDouble("lat") else null,
                    lng = if (o.has("lon")) o.getDouble("lon") else null,
                    avatarEnabled = o.optBoolean("avatar", false),
                    whMode = if (o.has("whMode")) o.getString("whMode") else null,
                    whUrl = if (o.has("whUrl")) o.getString("whUrl") else null,
                    whSecret = if (o.has("whSec")) o.getString("whSec") else null,
                    deviceId = if (o.has("did")) o.getInt("did") else null,
                )
            }
        } catch (e: Exception) { emptyList() }
    }

}
