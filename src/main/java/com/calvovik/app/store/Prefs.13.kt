package com.calvovik.app.store

import android.content.SharedPreferences
import android.util.Base64
import com.calvovik.app.data.ActionState
import com.calvovik.app.data.GuestNumberInfo
import com.calvovik.app.data.GuestState
import com.calvovik.app.host.HostService
import org.json.JSONArray
import org.json.JSONObject

class Prefs {

  /** 16-бит случайный gid (1..65535), не совпадающий с уже выданными и отозванными. */
  @Synchronized
  private fun allocBleGuestDid(host: String, keyId: Int): Int {
    val k = "ble_guest_did_${kref(host, keyId)}"
    // A gid already stored for this host and key pair is returned as is, so repeated calls keep
    // the same gid.
    sp.getInt(k, 0).takeIf { it != 0 }?.let { return it }
    val used = ((sp.getStringSet("ble_gids_used", emptySet()) ?: emptySet())
      .mapNotNull { it.toIntOrNull() }).toMutableSet()
    // плюс gid, уже записанные в ключах ble_guest_did_*
    for ((pk, pv) in sp.all) if (pk.startsWith("ble_guest_did_") && pv is Int) used.add(pv)
    // Revoked guest ids count as taken, so a revoked gid is not handed out again.
    for (o in getBleObjects()) for (r in getBleRevokes(o.ownerDeviceId)) used.add(r.guestId)
    var id: Int
    do { id = (1..65535).random() } while (id in used && used.size < 65535)
    used.add(id)
    // The gid and the enlarged used set go into one edit. apply() writes to disk asynchronously.
    sp.edit().putInt(k, id).putStringSet("ble_gids_used", used.map { it.toString() }.toSet()).apply()
    return id
  }

  /** Явный сброс выданного BLE gid. */
  fun resetBleGuestDid(host: String, keyId: Int) {
    sp.edit().remove("ble_guest_did_${kref(host, keyId)}").apply()
  }

  // ── входящие BLE-объекты хоста (мульти-объект) ─────────────────────────────

  /** BLE-объекты, выпущенные мне. Хранятся на диске и переживают перезапуск. */
  fun getIncomingBleObjects(localKeyId: Int): List<com.calvovik.app.data.GuestBleObject> {
    val raw = sp.getString("incoming_ble_$localKeyId", null) ?: return emptyList()
    // Any missing required field, bad JSON or bad Base64 in token, sig or gkey makes the whole
    // list for this key read as empty.
    return try {
      val arr = JSONArray(raw)
      (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // A blank kstate counts as absent. A kstate that fails to decode becomes null without
        // dropping the object.
        val kstr = o.optString("kstate").takeIf { it.isNotBlank() }
        com.calvovik.app.data.GuestBleObject(
          localKeyId      = localKeyId,
          bleId           = o.getInt("id"),
          ownerDeviceId   = o.optInt("did", 0),
          label           = o.optString("label", ""),
          rssiThreshold   = o.optInt("rssi", -70),
          token           = Base64.decode(o.getString("token"), Base64.NO_WRAP),
          ownerSig        = Base64.decode(o.getString("sig"),   Base64.NO_WRAP),
          guestKey        = Base64.decode(o.getString("gkey"),  Base64.NO_WRAP),
          validUntilSec   = o.optLong("valid_until", 0L),
          kState          = runCatching { kstr?.let { Base64.decode(it, Base64.NO_WRAP) } }.getOrNull(),
          lastSeenAt      = o.optLong("seen", 0L),
          lastSeenRssi    = o.optInt("seen_rssi", 0),
        )
      }
    } catch (e: Exception) { emptyList() }
  }

  fun saveIncomingBleObjects(localKeyId: Int, list: List<com.calvovik.app.data.GuestBleObject>) {
    // An empty list removes the key, which reads back as an empty list.
    if (list.isEmpty()) { sp.edit().remove("incoming_ble_$localKeyId").apply(); return }
    val arr = JSONArray()
    list.forEach { o ->
      arr.put(JSONObject()
        .put("id",          o.bleId)
        .put("did",         o.ownerDeviceId)
        .put("label",       o.label)
        .put("rssi",        o.rssiThreshold)
        .put("token",       Base64.encodeToString(o.token,    Base64.NO_WRAP))
        .put("sig",         Base64.encodeToString(o.ownerSig, Base64.NO_WRAP))
        .put("gkey",        Base64.encodeToString(o.guestKey, Base64.NO_WRAP))
        .put("valid_until", o.validUntilSec)
        .put("seen",        o.lastSeenAt)
        .put("seen_rssi",   o.lastSeenRssi)
        .apply { o.kState?.let{ put("kstate", Base64.encodeToString(it, Base64.NO_WRAP)) } })
    }
    sp.edit().putString("incoming_ble_$localKeyId", arr.toString()).apply()
  }

  /** Удалить BLE-объект по id */
  @Synchronized
  fun removeIncomingBleObject(localKeyId: Int, bleId: Int) {
    // The read-modify-write runs under this instance's lock. Callers on another Prefs instance are
    // not serialized with it.
    val updated = getIncomingBleObjects(localKeyId).filter { it.bleId != bleId }
    saveIncomingBleObjects(localKeyId, updated)
  }

  /** Ключ гостя поставлен на паузу. */
  fun isGuestKeyPaused(localKeyId: Int): Boolean = sp.getBoolean("guest_paused_$localKeyId", false)
  fun setGuestKeyPaused(localKeyId: Int, paused: Boolean) = sp.edit().putBoolean("guest_paused_$localKeyId", paused).apply()

  /** Сохранить/обновить один BLE-объект (upsert по bleId) */
  @Synchronized
  fun upsertIncomingBleObject(o: com.calvovik.app.data.GuestBleObject) {
    val list = getIncomingBleObjects(o.localKeyId).toMutableList()
    val idx  = list.indexOfFirst { it.bleId == o.bleId }
    // An existing entry is replaced in place, so list order is kept.
    if (idx >= 0) list[idx] = o else list.add(o)
    saveIncomingBleObjects(o.localKeyId, list)
  }

  // ── guest keys ─────────────────────────────────────────────────────────────

  fun getGuestKeys(): List<GuestKey> {
    // Основной store; при его отсутствии — из бэкапа.
    val raw = sp.getString("guest_keys", null) ?: readBackup("guest_keys") ?: "[]"
    return try {
      val arr = JSONArray(raw)
      (0 until arr.length()).map { i ->
        val h = arr.getJSONObject(i)
        GuestKey(
          localId   = h.getInt("id"),
          key       = h.getString("key"),
          hostLabel = h.optString("label", ""),
          host      = h.optString("host", "hub.example"),
        )
      }
    } catch (e: Exception) { emptyList() }
  }

  private fun saveGuestKeys(list: List<GuestKey>) {
    val arr = org.json.JSONArray()
    list.forEach { h ->
      arr.put(org.json.JSONObject()
        .put("id",    h.localId)
        .put("key",   h.key)
        .put("label", h.hostLabel)
        .put("host",  h.host))
    }
    // commit, не apply: запись синхронная.
    val raw = arr.toString()
    // A failed commit is ignored, and the backup is still written.
    try { sp.edit().putString("guest_keys", raw).commit() } catch (e: Exception) {}
    // бэкап при каждом сохранении
    writeBackup("guest_keys", raw)
  }

  /** Добавить гостевой ключ; возвращает его локальный id. */
  fun addGuestKey(key: String, label: String, host: String = "hub.example"): Int {
    val list   = getGuestKeys().toMutableList()
    val exists = list.find { it.key == key }
    // A matching key string returns the old id. The label and host stay unchanged.
    if (exists != null) return exists.localId  // уже есть
    // id = max(наибольший id в списке, сохранённый seq) + 1, чтобы id не переиспользовался
    val localId = maxOf(list.maxOfOrNull { it.localId } ?: 0, sp.getInt("guest_local_seq", 0)) + 1
    // The seq is committed before the list is saved, so the id stays consumed even if the save
    // fails.
    sp.edit().putInt("guest_local_seq", localId).commit()
    list.add(GuestKey(localId, key, label, host.ifBlank { "hub.example" }))
    saveGuestKeys(list)
    markBackupStale()
    return localId
  }

  /** Восстановить список гостей из объектов e2ee_in_obj_* на диске. */
  fun hydrateGuestsFromDisk(): List<GuestState> {
    val out = mutableListOf<GuestState>()
    val all = sp.all.keys
    for (h in getGuestKeys()) {
      // The trailing underscore keeps id 1 from matching keys of id 12. A key like
      // e2ee_in_obj_3_12 yields did 12.
      val pref = "e2ee_in_obj_${h.localId}_"
      val dids = all.filter { it.startsWith(pref) }
        .mapNotNull { it.removePrefix(pref).toIntOrNull() }.sorted()
      if (dids.isEmpty()) continue
      // Numbers start with "?" as their label, and keys with no stored object are skipped.
      out.add(GuestState(h.localId, h.hostLabel, ActionState.CONNECTING, dids.map { GuestNumberInfo(it, "?") }))
    }
    return out
  }

  companion object {
    private lateinit var sp: SharedPreferences
  }

  private fun note(line: String) {
    try {
      // Nothing is logged without a running HostService, and write errors are swallowed.
      val svc = HostService.instance ?: return
      java.io.File(svc.filesDir, "host.log")
        .appendText("${java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US).format(java.util.Date())} $line\n")
    } catch (_: Throwable) {}
  }
}
