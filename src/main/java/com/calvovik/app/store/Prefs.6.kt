package com.calvovik.app.store

import android.content.SharedPreferences
import com.calvovik.app.data.JournalEntry
import com.calvovik.app.data.PromoData
import org.json.JSONArray
import org.json.JSONObject

/**
 * Methods on plainSp fall back to defaults or no-ops until it is set. Methods on sp do not check,
 * so calling them before it is set throws.
 */
object Prefs {
    private lateinit var sp: SharedPreferences
    private lateinit var plainSp: SharedPreferences

    fun bumpRetryBackoff(scope: String, id: Int) {
        if (!::plainSp.isInitialized) return
        val s = plainSp
        val k = "retry_${scope}_$id"
        val now = System.currentTimeMillis()
        val count = s.getInt("${k}_count", 0) + 1
        // Delay doubles per attempt from 30 s, with the shift capped at 6 and the result capped at
        // 30 min. For example, count 1 gives 30 s, count 3 gives 2 min, and count 7 or more gives
        // 32 min, cut to 30 min.
        val delayMs = (30_000L * (1L shl minOf(count - 1, 6))).coerceAtMost(30 * 60_000L)
        s.edit().putInt("${k}_count", count).putLong("${k}_at", now + delayMs).apply()
    }

    fun clearRetryBackoff(scope: String, id: Int) {
        if (!::plainSp.isInitialized) return
        val s = plainSp
        val k = "retry_${scope}_$id"
        s.edit().remove("${k}_at").remove("${k}_count").apply()
    }

    fun setLastBootHandledAt(ts: Long, ok: Boolean) {
        if (!::plainSp.isInitialized) return
        // commit writes synchronously, unlike the apply calls used for settings and BLE counters.
        plainSp.edit().putLong("last_boot_handled_at", ts).putBoolean("last_boot_handled_ok", ok).commit()
    }
    fun getLastBootHandled(): Pair<Long, Boolean> {
        if (!::plainSp.isInitialized) return 0L to false
        val s = plainSp
        return s.getLong("last_boot_handled_at", 0L) to s.getBoolean("last_boot_handled_ok", false)
    }

    fun markKeyProcessed(key: String) {
        if (!::plainSp.isInitialized) return
        val s = plainSp
        // The set returned by getStringSet must not be modified in place, so a copy is edited and
        // written back.
        val cur = s.getStringSet("processed_keys", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        // Writes only when the tag is new, so repeat calls cost no disk write.
        if (cur.add(keyTag(key))) s.edit().putStringSet("processed_keys", cur).commit()
    }

    fun isKeyProcessed(key: String): Boolean {
        if (!::plainSp.isInitialized) return false
        val s = plainSp
        return s.getStringSet("processed_keys", emptySet())?.contains(keyTag(key)) ?: false
    }

    fun setCachedPromo(promo: PromoData?) {
        if (!::plainSp.isInitialized) return
        val s = plainSp
        if (promo == null) {
            s.edit().remove("cached_promo").commit()
            return
        }
        val json = JSONObject().apply {
            put("id", promo.id)
            put("type", promo.type)
            // Null fields are stored as empty strings. getCachedPromo maps blank strings back to
            // null, so a blank value also comes back as null.
            put("icon_url", promo.iconUrl ?: "")
            put("banner_url", promo.bannerUrl ?: "")
            put("title", promo.title)
            put("body", promo.body ?: "")
            put("button_text", promo.buttonText ?: "")
            put("button_url", promo.buttonUrl ?: "")
            put("bg_color", promo.bgColor ?: "")
            put("text_color", promo.textColor ?: "")
            put("display_mode", promo.displayMode)
            put("cache_ttl", promo.cacheTtl)
            put("height_dp", promo.heightDp)
        }
        s.edit().putString("cached_promo", json.toString()).commit()
    }

    fun setCachedPromoTs(ts: Long) {
        if (!::plainSp.isInitialized) return
        val s = plainSp
        s.edit().putLong("cached_promo_ts", ts).commit()
    }

    fun getCachedPromoTs(): Long {
        if (!::plainSp.isInitialized) return 0L
        val s = plainSp
        return s.getLong("cached_promo_ts", 0L)
    }

    fun getCachedPromo(): PromoData? {
        if (!::plainSp.isInitialized) return null
        val s = plainSp
        val jsonStr = s.getString("cached_promo", null) ?: return null
        // Stored JSON that fails to parse yields null instead of throwing.
        try {
            val json = JSONObject(jsonStr)
            return PromoData(
                id = json.optInt("id"),
                type = json.optString("type", "standard"),
                iconUrl = json.optString("icon_url").takeIf { it.isNotBlank() },
                bannerUrl = json.optString("banner_url").takeIf { it.isNotBlank() },
                title = json.optString("title"),
                body = json.optString("body").takeIf { it.isNotBlank() },
                buttonText = json.optString("button_text").takeIf { it.isNotBlank() },
                buttonUrl = json.optString("button_url").takeIf { it.isNotBlank() },
                bgColor = json.optString("bg_color").takeIf { it.isNotBlank() },
                textColor = json.optString("text_color").takeIf { it.isNotBlank() },
                displayMode = json.optString("display_mode", "infinite"),
                cacheTtl = json.optInt("cache_ttl", 900),
                heightDp = json.optInt("height_dp", 96)
            )
        } catch (_: Exception) { return null }
    }

    fun getClickedPromoIds(): Set<Int> {
        if (!::plainSp.isInitialized) return emptySet()
        val s = plainSp
        // Entries that are not integers are dropped.
        return s.getStringSet("clicked_promos", emptySet())?.mapNotNull { it.toIntOrNull() }?.toSet() ?: emptySet()
    }

    fun addClickedPromoId(id: Int) {
        if (!::plainSp.isInitialized) return
        val s = plainSp
        val cur = s.getStringSet("clicked_promos", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        cur.add(id.toString())
        s.edit().putStringSet("clicked_promos", cur).commit()
    }

    fun getJournalEntries(): List<JournalEntry> {
        if (!::plainSp.isInitialized) return emptyList()
        val s = plainSp
        val jsonStr = s.getString("call_journal", null) ?: return emptyList()
        val list = mutableListOf<JournalEntry>()
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                // Non-object elements are skipped, but any parse failure discards the whole
                // journal.
                val obj = arr.optJSONObject(i) ?: continue
                list.add(JournalEntry(obj.optLong("ts"), obj.optString("who"), obj.optString("what"), obj.optString("ak", ""), obj.optString("res", ""), obj.optString("lvl", "")))
            }
        } catch (_: Exception) { return emptyList() }
        return list
    }

    /**
     * add, replace and clear lock on Prefs so their read-modify-write steps do not interleave.
     * getJournalEntries alone is not locked.
     */
    @Synchronized
    fun addJournalEntry(e: JournalEntry) {
        if (!::plainSp.isInitialized) return
        val cur = getJournalEntries().toMutableList()
        cur.add(e)
        saveJournalEntries(cur)
    }

    @Synchronized
    fun replaceJournalEntry(old: JournalEntry, entry: JournalEntry) {
        if (!::plainSp.isInitialized) return
        val cur = getJournalEntries().toMutableList()
        // An entry matches on ts, actionKey and who. The last match is replaced, and no match
        // leaves the journal unchanged.
        val idx = cur.indexOfLast { it.ts == old.ts && it.actionKey == old.actionKey && it.who == old.who }
        if (idx < 0) return
        cur[idx] = entry
        saveJournalEntries(cur)
    }

    private fun saveJournalEntries(cur: List<JournalEntry>) {
        // Keeps the newest 500. For example, 501 entries drop the oldest one.
        val trimmed = if (cur.size > 500) cur.takeLast(500) else cur
        val arr = JSONArray()
        trimmed.forEach { e ->
            val obj = JSONObject().put("ts", e.ts).put("who", e.who).put("what", e.what)
            // A blank actionKey is omitted and read back as "".
            if (e.actionKey.isNotBlank()) obj.put("ak", e.actionKey)
            // lvl is written only alongside a non-blank result, so a level without a result is
            // lost.
            if (e.result.isNotBlank()) obj.put("res", e.result).put("lvl", e.level)
            arr.put(obj)
        }
        plainSp.edit().putString("call_journal", arr.toString()).commit()
    }

    /**
     * -1 means no sequence has been stored for this object.
     */
    fun getBleEventSeq(objId: Int): Int =
        if (::plainSp.isInitialized) plainSp.getInt("ble_ev_$objId", -1) else -1

    fun setBleEventSeq(objId: Int, seq: Int) {
        if (::plainSp.isInitialized) plainSp.edit().putInt("ble_ev_$objId", seq).apply()
    }

    fun getBleEventTs(objId: Int): Long =
        if (::plainSp.isInitialized) plainSp.getLong("ble_evts_$objId", 0L) else 0L

    fun setBleEventTs(objId: Int, ts: Long) {
        if (::plainSp.isInitialized) plainSp.edit().putLong("ble_evts_$objId", ts).apply()
    }

    // seq событий гостевого ключа: отдельно для каждого локального ключа и ble_id
    fun getGuestBleEventSeq(localKeyId: Int, bleId: Int): Int =
        if (::plainSp.isInitialized) plainSp.getInt("ble_gev_${localKeyId}_$bleId", -1) else -1
    fun setGuestBleEventSeq(localKeyId: Int, bleId: Int, seq: Int) {
        if (::plainSp.isInitialized) plainSp.edit().putInt("ble_gev_${localKeyId}_$bleId", seq).apply()
    }

    @Synchronized
    fun clearJournalEntries() {
        if (!::plainSp.isInitialized) return
        val s = plainSp
        s.edit().remove("call_journal").commit()
    }

    fun getLang(): String? = sp.getString("ui_lang", null)

    fun setLang(s: String?) {
        // Null or blank removes the key, so getLang returns null.
        if (!s.isNullOrBlank()) sp.edit().putString("ui_lang", s).apply()
        else sp.edit().remove("ui_lang").apply()
    }

    fun getThemeMode(): String = sp.getString("ui_theme", "system") ?: "system"
    fun setThemeMode(mode: String) { sp.edit().putString("ui_theme", mode).apply() }

    fun getAutoHangupSec(): Int = sp.getInt("auto_hangup_sec", 0)
    fun setAutoHangupSec(sec: Int) { sp.edit().putInt("auto_hangup_sec", sec).apply() }

    fun getNumberHangup(numberId: Int): Int = sp.getInt("hangup_$numberId", 0)
    fun setNumberHangup(numberId: Int, sec: Int) {
        // Zero or negative removes the override, and the getter then returns 0.
        if (sec <= 0) sp.edit().remove("hangup_$numberId").apply()
        else sp.edit().putInt("hangup_$numberId", sec).apply()
    }

    fun getKeyNumberCallReact(host: String, keyId: Int, numberId: Int): String {
        return sp.getString("callreact_k${kref(host, keyId)}_n$numberId", "auto") ?: "auto"
    }
    fun setKeyNumberCallReact(host: String, keyId: Int, numberId: Int, mode: String) {
        sp.edit().putString("callreact_k${kref(host, keyId)}_n$numberId", mode).apply()
    }
}
