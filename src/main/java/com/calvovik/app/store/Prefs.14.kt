package com.calvovik.app.store

import android.content.SharedPreferences
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object Prefs {

    private var backupDir: File? = null
    private lateinit var sp: SharedPreferences

    /**
     * Removes guest localId and everything stored for it. The matching entry is captured before
     * the list is rewritten so its key can still be marked processed afterwards.
     */
    fun removeGuestKey(localId: Int) {
        val guestKeys = getGuestKeys()
        val entry = guestKeys.firstOrNull { it.localId == localId }
        guestKeys.filterNot { it.localId == localId }.let(::saveGuestKeys)
        // После записи перечитываем список; если ключ всё ещё в нём, стираем запись
        // и сохраняем отфильтрованный список повторно.
        val afterFirst = getGuestKeys()
        // If the re-read list still holds the id, the stored list is dropped with a synchronous
        // commit and the filtered list is written again.
        if (afterFirst.isNotEmpty() && afterFirst.any { it.localId == localId }) {
            try {
                sp.edit().remove("guest_keys").commit()
            } catch (_: Exception) {
            }
            guestKeys.filterNot { it.localId == localId }.let(::saveGuestKeys)
            note("removeGuestKey $localId: запись не прошла с первого раза, повторили; осталось ${getGuestKeys().size}")
        }
        // Помечаем снятый ключ обработанным.
        val key = entry?.key
        if (key != null) markKeyProcessed(key)
        // Удаляем записи этого гостя по его префиксам (префикс с «_» на конце — по началу ключа,
        // иначе — точное совпадение).
        val eg = sp.edit()
        val n = guestKeyPrefixes(localId)
        // A prefix ending in "_" matches by start of key, any other prefix must match exactly. All
        // removals go through one editor and are applied once.
        for (k in sp.all.keys) {
            if (n.any { if (it.endsWith("_")) k.startsWith(it) else k == it }) eg.remove(k)
        }
        eg.apply()
        // Гостя больше нет — убираем его overrides по префиксам g<id>n / gb<id>b.
        runCatching {
            val o = overridesJson()
            val purge = mutableListOf<String>()
            // Keys are collected first and removed afterwards, so the object is not changed while
            // its key iterator is live. The "n"/"b" after the id keeps other ids from matching:
            // for localId 1, "g1n" does not match "g12n…".
            val ki = o.keys(); while (ki.hasNext()) { val k = ki.next(); if (k.startsWith("g${localId}n") || k.startsWith("gb${localId}b")) purge.add(k) }
            purge.forEach { o.remove(it) }
            sp.edit().putString("overrides", o.toString()).apply()
        }
        clearHiddenObjectsFor(localId)
        // Снимаем привязки гостевых кнопок/сцен к виджету (префикс g<id>n) и группы,
        // отложенные BLE-фиры и аватар, сохранённый по префиксу g<id>n…
        runCatching {
            val w = widgetMap()
            // This checks the bound values, not the widget keys.
            val gone = w.keys().asSequence().filter { w.optString(it).startsWith("g${localId}n") }.toList()
            if (gone.isNotEmpty()) { gone.forEach(w::remove); sp.edit().putString("widget_bindings", w.toString()).apply() }
        }
        runCatching {
            val pBle = getPendingBleFireEventsForKey(localId)
            if (pBle.isNotEmpty()) removePendingBleFireEvents(localId, pBle.map { it.ts }.toSet())
        }
        runCatching {
            val dir = backupDir?.let { File(it, "avatars") }
            // If backupDir was never set, or has no avatars directory, no files are touched.
            if (dir != null && dir.isDirectory) dir.listFiles { f -> f.name.startsWith("g${localId}n") }?.forEach { it.delete() }
        }
    }

    fun updateGuestLabel(localId: Int, label: String) {
        val list = getGuestKeys().toMutableList()
        val i = list.indexOfFirst { it.localId == localId }
        if (i >= 0) { list[i] = list[i].copy(label = label); saveGuestKeys(list) }
    }

    fun setLocalIdByTopicHash(hash: String, localId: Int) = sp.edit().putInt("fcm_topic_$hash", localId).apply()
    /**
     * The stored default is -1, and only positive ids are returned, so a stored 0 also reads back
     * as null.
     */
    fun getLocalIdByTopicHash(hash: String): Int? = sp.getInt("fcm_topic_$hash", -1).takeIf { it > 0 }
    fun removeTopicHash(hash: String) = sp.edit().remove("fcm_topic_$hash").apply()

    // Ожидающие входящие сообщения — очередь, по одному на ключ (kid).
    private fun pendingMsgs(): JSONArray =
        try { JSONArray(sp.getString("pending_msgs", "[]") ?: "[]") } catch (e: Exception) { JSONArray() }
    fun setPendingIncomingMessage(text: String, fromLabel: String?, localKeyId: Int = 0, cipherHash: String = "") {
        val old = pendingMsgs()
        val arr = JSONArray()
        // Only one message is kept per kid. An older entry for the same kid is dropped and the new
        // one is appended at the end, so index 0 holds the oldest remaining message.
        for (i in 0 until old.length()) old.optJSONObject(i)?.takeIf { it.optInt("kid", 0) != localKeyId }?.let(arr::put)
        arr.put(JSONObject().put("text", text).put("from", fromLabel ?: "").put("kid", localKeyId).put("h", cipherHash))
        sp.edit().putString("pending_msgs", arr.toString()).apply()
    }
    fun getPendingIncomingMessage(): Pair<String, String?>? {
        // Returns null when the queue is empty or unparsable. A blank sender becomes null.
        val o = pendingMsgs().optJSONObject(0) ?: return null
        return o.optString("text") to o.optString("from").takeIf { it.isNotBlank() }
    }
    /**
     * Returns 0 when the queue is empty, the same value as the default kid.
     */
    fun getPendingIncomingMessageKey(): Int = pendingMsgs().optJSONObject(0)?.optInt("kid", 0) ?: 0
    fun hasPendingIncomingMessage(cipherHash: String): Boolean {
        val arr = pendingMsgs()
        for (i in 0 until arr.length()) if (arr.optJSONObject(i)?.optString("h") == cipherHash) return true
        return false
    }
    fun getPendingIncomingMessageHash(): String = pendingMsgs().optJSONObject(0)?.optString("h") ?: ""
    /**
     * The first 12 bytes of SHA-256 over the UTF-8 bytes give 24 hex characters.
     */
    fun msgHash(cipher: String): String =
        MessageDigest.getInstance("SHA-256").digest(cipher.toByteArray()).take(12)
            .joinToString("") { "%02x".format(it) }
    fun clearPendingIncomingMessage(localKeyId: Int) {
        // Сохранённое сообщение теряем только для СВОЕГО ключа — не трогая чужие.
        val old = pendingMsgs()
        val arr = JSONArray()
        for (i in 0 until old.length()) old.optJSONObject(i)?.takeIf { it.optInt("kid", 0) != localKeyId }?.let(arr::put)
        sp.edit().putString("pending_msgs", arr.toString()).apply()
    }

    // ── Overrides ──────────────────────────────────────────────────────────

    private fun overridesJson(): JSONObject {
        val s = sp.getString("overrides", "{}") ?: "{}"
        return try { JSONObject(s) } catch (e: Exception) { JSONObject() }
    }

    fun getOverride(actionKey: String): Pair<String?, String?> {
        val o = overridesJson().optJSONObject(actionKey) ?: return null to null
        val label = o.optString("label").takeIf { it.isNotBlank() }
        val avatar = o.optString("avatar").takeIf { it.isNotBlank() }
        return label to avatar
    }

    fun setLabelOverride(actionKey: String, label: String?) {
        val root = overridesJson()
        val o = root.optJSONObject(actionKey) ?: JSONObject()
        if (label.isNullOrBlank()) o.remove("label") else o.put("label", label)
        // An override left with no fields is removed, so empty entries never stay in the JSON.
        if (o.length() == 0) root.remove(actionKey) else root.put(actionKey, o)
        sp.edit().putString("overrides", root.toString()).apply()
    }

    fun setAvatarOverride(actionKey: String, path: String?) {
        val root = overridesJson()
        val o = root.optJSONObject(actionKey) ?: JSONObject()
        if (path.isNullOrBlank()) o.remove("avatar") else o.put("avatar", path)
        if (o.length() == 0) root.remove(actionKey) else root.put(actionKey, o)
        sp.edit().putString("overrides", root.toString()).apply()
    }

    // ── Webhooks — отдельно от overrides ──

    @Synchronized fun setWebhook(actionKey: String, url: String, secret: String) {
        val root = webhooksJson()
        root.put(actionKey, JSONObject().put("url", url).put("secret", secret))
        sp.edit().putString("webhooks", root.toString()).apply()
    }
    fun getWebhook(actionKey: String): Pair<String, String>? {
        val o = webhooksJson().optJSONObject(actionKey) ?: return null
        val url = o.optString("url"); val secret = o.optString("secret", "")
        // A blank url counts as no webhook. An empty secret is still returned.
        return if (url.isNotBlank()) url to secret else null
    }
    fun getWhToggle(numberId: Int): Boolean =
        sp.getBoolean("wh_toggle_$numberId", false)
    fun setWhToggle(numberId: Int, on: Boolean) =
        sp.edit().putBoolean("wh_toggle_$numberId", on).apply()
    // Та же вебхук-галка для входящих событий ключа: отдельный ключ,
    // независимый от исходящей галки.
    fun getIncomingWhToggle(localKeyId: Int, numberId: Int): Boolean =
        sp.getBoolean("wh_toggle_in_${localKeyId}_$numberId", false)
    fun setIncomingWhToggle(localKeyId: Int, numberId: Int, on: Boolean) =
        sp.edit().putBoolean("wh_toggle_in_${localKeyId}_$numberId", on).apply()
    @Synchronized fun removeWebhook(actionKey: String) {
        val root = webhooksJson(); root.remove(actionKey)
        sp.edit().putString("webhooks", root.toString()).apply()
    }
    private fun webhooksJson(): JSONObject {
        val s = sp.getString("webhooks", "{}") ?: "{}"
        return try { JSONObject(s) } catch (e: Exception) { JSONObject() }
    }

    // ── Device credentials ──────────────────────────────────────────────────

    private fun deviceCredsJson(): JSONObject {
        val s = sp.getString("device_creds", "{}") ?: "{}"
        return try { JSONObject(s) } catch (e: Exception) { JSONObject() }
    }
    fun setDeviceCreds(actionKey: String, key: String, secret: String) {
        val root = deviceCredsJson()
        root.put(actionKey, JSONObject().put("key", key).put("secret", secret))
        sp.edit().putString("device_creds", root.toString()).apply()
    }
    fun getDeviceCreds(actionKey: String): Pair<String, String>? {
        val o = deviceCredsJson().optJSONObject(actionKey) ?: return null
        val key = o.optString("key")
        val secret = o.optString("secret")
        // A blank key counts as no credentials.
        return if (key.isNotBlank()) key to secret else null
    }
}
