package com.calvovik.app.store

import android.content.SharedPreferences
import androidx.core.content.edit
import com.calvovik.app.data.BleObject
import com.calvovik.app.data.GuestBleObject
import com.calvovik.app.data.HostNumberInfo
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object Prefs {
    private lateinit var sp: SharedPreferences
    fun saveHostNumbers(list: List<HostNumberInfo>) {
        val arr = JSONArray()
        // Null optional fields are left out, so readers must treat a missing key as null.
        list.forEach { n ->
            arr.put(JSONObject().put("host", n.host).put("id", n.id).put("phone", n.phone).put("label", n.label)
                .put("type", n.type).put("radius", n.radius).put("geo", n.geoAvailable).put("wifi", n.wifiAvailable)
                .put("wifiMin", n.wifiMinMatch).put("avatar", n.hasAvatar)
                .apply { n.shareLat?.let { put("lat", it) }; n.shareLon?.let { put("lon", it) } }
                .apply { n.webhookMode?.let { put("whMode", it) }; n.webhookUrl?.let { put("whUrl", it) }; n.webhookSecret?.let { put("whSec", it) } }
                .apply { n.deviceId?.let { put("did", it) } })
        }
        val s = arr.toString()
        // A failed write is ignored; the backup below is written either way.
        try { sp.edit(commit = true) { putString("host_numbers", s) } } catch (e: Exception) {}
        writeBackup("host_numbers", s)
    }

    // --- BLE objects ---
    fun addBleObject(label: String, secret: ByteArray, deviceId: Int): Int {
        val list = getBleObjects().toMutableList()
        // Ids are the current maximum plus one, so an empty list starts at 1 and removing the
        // highest id lets the next add reuse it.
        val id = (list.maxOfOrNull { it.id } ?: 0) + 1
        list.add(BleObject(id, label, secret, deviceId)); saveBleObjects(list); return id
    }
    // Last touch time per object key; touches without an rssi are throttled to one per 30 s.
    private val bleTouchedAt = ConcurrentHashMap<String, Long>()
    @Synchronized fun touchBleObject(id: Int, at: Long, rssi: Int?): BleObject? {
        // The "o" prefix keeps owned objects apart from guest objects, which use "g" in the same
        // throttle map.
        val gk = "o$id"
        // Only touches without an rssi are throttled, and a touch with an rssi always writes and
        // restarts the window. The map lives in memory only, so the first touch after a process
        // start is never throttled.
        if (rssi == null && (at - (bleTouchedAt[gk] ?: 0L)) < 30_000) return null
        val list = getBleObjects().toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        if (idx < 0) return null
        // rssi null: refresh lastSeen only and keep the last measured rssi.
        val nb = list[idx].let { if (rssi != null) it.copy(lastSeen = at, rssi = rssi) else it.copy(lastSeen = at) }
        list[idx] = nb; saveBleObjects(list); bleTouchedAt[gk] = at; return nb
    }

    @Synchronized fun touchIncomingBleObject(localKeyId: Int, bleId: Int, at: Long, rssi: Int?): GuestBleObject? {
        // The key includes localKeyId, so the same bleId under two keys is throttled separately.
        val gk = "g$localKeyId:$bleId"
        if (rssi == null && (at - (bleTouchedAt[gk] ?: 0L)) < 30_000) return null
        val list = getIncomingBleObjects(localKeyId).toMutableList()
        val idx = list.indexOfFirst { it.bleId == bleId }
        if (idx < 0) return null
        val nb = list[idx].let { if (rssi != null) it.copy(lastSeen = at, rssi = rssi) else it.copy(lastSeen = at) }
        list[idx] = nb; saveIncomingBleObjects(localKeyId, list); bleTouchedAt[gk] = at; return nb
    }

    @Synchronized fun updateBleObject(o: BleObject) = run {
        // An unknown id is appended rather than ignored.
        val l = getBleObjects().toMutableList(); val i = l.indexOfFirst { it.id == o.id }; if (i >= 0) l[i] = o else l.add(o); saveBleObjects(l)
    }
    /**
     * Clears the template and the auto-fire entry too, so a reused id starts without them.
     */
    fun removeBleObject(id: Int) { saveBleObjects(getBleObjects().filterNot { it.id == id }); removeBleTemplate(id); setBleAutoFireAt(id, 0) }

    /**
     * Missing or unparseable JSON reads as an empty object, so every lookup then returns null.
     */
    private fun bleTemplatesJson(): JSONObject = sp.getString("ble_templates", null)?.let { runCatching { JSONObject(it) }.getOrDefault(JSONObject()) } ?: JSONObject()
    fun getBleTemplateRaw(bleId: Int): JSONObject? = bleTemplatesJson().optJSONObject(bleId.toString())
    fun getBleTemplate(bleId: Int): GuestTemplate = getBleTemplateRaw(bleId)?.let(::parseGuestTemplate) ?: GuestTemplate()
    fun saveBleTemplate(bleId: Int, t: GuestTemplate) =
        sp.edit { putString("ble_templates", bleTemplatesJson().apply { put(bleId.toString(), serializeGuestTemplate(t)) }.toString()) }
    fun removeBleTemplate(bleId: Int) =
        sp.edit { putString("ble_templates", bleTemplatesJson().apply { remove(bleId.toString()) }.toString()) }
    fun isBleSharedToKey(host: String, keyId: Int, bleId: Int): Boolean =
        sp.getBoolean("ble_share_${kref(host, keyId)}_$bleId", false)
    fun setBleSharedToKey(host: String, keyId: Int, bleId: Int, on: Boolean) =
        sp.edit { putBoolean("ble_share_${kref(host, keyId)}_$bleId", on) }
    fun getBleTokenTtl(host: String, keyId: Int, bleId: Int): Long =
        sp.getLong("ble_ttl_${kref(host, keyId)}_$bleId", 86400L)
    fun setBleTokenTtl(host: String, keyId: Int, bleId: Int, ttlSec: Long) =
        sp.edit { putLong("ble_ttl_${kref(host, keyId)}_$bleId", ttlSec) }

    // Random 16-byte hex id, created once and then kept.
    @Synchronized fun logUploadId(): String {
        sp.getString("log_upload_id", null)?.let { return it }
        // Java formats negative bytes unsigned under %02x, so this is always 32 lowercase hex
        // characters.
        val v = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        sp.edit { putString("log_upload_id", v) }
        return v
    }

    /**
     * SharedPreferences owns the returned set and it must not be modified; pass a new set to the
     * setter.
     */
    fun getBlePairs(host: String): Set<String> = sp.getStringSet("ble_pairs_$host", emptySet()) ?: emptySet()
    fun setBlePairs(host: String, v: Set<String>) = sp.edit { putStringSet("ble_pairs_$host", v) }
    fun getSocketPairs(host: String): Set<String> = sp.getStringSet("socket_pairs_$host", emptySet()) ?: emptySet()
    fun setSocketPairs(host: String, pairs: Set<String>) = sp.edit { putStringSet("socket_pairs_$host", pairs) }
    fun getDeniedSocketPairs(host: String): Set<String> = sp.getStringSet("denied_socket_pairs_$host", emptySet()) ?: emptySet()
    fun setDeniedSocketPairs(host: String, pairs: Set<String>) = sp.edit { putStringSet("denied_socket_pairs_$host", pairs) }
    fun getPausedKeyIds(host: String): Set<String> = sp.getStringSet("paused_key_ids_$host", emptySet()) ?: emptySet()
    fun setPausedKeyIds(host: String, ids: Set<String>) = sp.edit { putStringSet("paused_key_ids_$host", ids) }
    fun getDelegatedObjectPairs(host: String): Set<String> = sp.getStringSet("delegated_object_pairs_$host", emptySet()) ?: emptySet()
    fun setDelegatedObjectPairs(host: String, pairs: Set<String>) = sp.edit { putStringSet("delegated_object_pairs_$host", pairs) }

    // Pending object secret rotations: the set holds number ids, and the rotated cipher is
    // stored per number id until the rotation is cleared.
    fun getPendingObjectRotations(): Set<String> = sp.getStringSet("pending_object_rotations", emptySet()) ?: emptySet()
    fun getPendingRotatedCipher(numberId: Int): String? = sp.getString("pending_rotated_cipher_$numberId", null)
    /**
     * A null cipher removes the key.
     */
    fun setPendingRotatedCipher(numberId: Int, cipher: String?) =
        sp.edit(commit = true) { putString("pending_rotated_cipher_$numberId", cipher) }
    // Written with a blocking commit() so the pending set is on disk before the caller continues.
    @Synchronized fun queueObjectRotation(numberId: Int) =
        sp.edit(commit = true) { putStringSet("pending_object_rotations", getPendingObjectRotations() + numberId.toString()) }
    @Synchronized fun clearObjectRotation(numberId: Int) =
        sp.edit(commit = true) { putStringSet("pending_object_rotations", getPendingObjectRotations() - numberId.toString()) }

    // Stored guest device id for a key; 0 when none has been allocated yet.
    fun peekBleGuestDid(host: String, keyId: Int): Int =
        sp.getInt("ble_guest_did_${kref(host, keyId)}", 0)
    fun getBleGuestDid(host: String, keyId: Int): Int {
        // 0 means nothing is stored, so an id is allocated only then.
        peekBleGuestDid(host, keyId).takeIf { it != 0 }?.let { return it }
        return allocBleGuestDid(host, keyId)
    }

}
