package com.calvovik.app.store

import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Two stores: the own/rejected key tags, crash-upload record and retry times live in plainSp;
 * everything else lives in sp.
 */
object Prefs {
    private lateinit var plainSp: SharedPreferences
    private lateinit var sp: SharedPreferences

    fun rekeyObject(oldId: Int, newId: Int) {
        if (oldId == newId) return
        val prefixes = listOf("chunk_", "keep_raw_", "keep_alarm_", "chunk_video_", "chunk_time_",
            "chunk_minutes_", "wa_number_",
            "alert_ttl_remote_", "relay_", "long_video_", "press_", "retention_", "clip_schedule_",
            "key_expire_at_", "key_expire_warned_", "press_expire_at_", "press_expire_warned_",
            "power_loss_enabled_", "motion_timelapse_", "auto_clip_all_", "press_action_")
        val e = sp.edit()
        for (p in prefixes) {
            val k = p + oldId
            // sp.all is read again for each prefix. A missing key is skipped, so only the settings
            // that exist are moved.
            val v = sp.all[k] ?: continue
            val nk = p + newId
            when (v) {
                is String -> e.putString(nk, v); is Boolean -> e.putBoolean(nk, v)
                is Int -> e.putInt(nk, v); is Long -> e.putLong(nk, v); is Float -> e.putFloat(nk, v)
            }
            e.remove(k)
        }
        for ((k, v) in sp.all) {
            if (k.startsWith("stream_allow_") && k.endsWith("_" + oldId) && v is Boolean) {
                e.putBoolean(k.removeSuffix("_" + oldId) + "_" + newId, v)
                e.remove(k)
            }
        }
        sp.getString("all_action_order", null)?.let { order ->
            e.putString("all_action_order", order.split(",").joinToString(",") { if (it == "s" + oldId) "s" + newId else it })
        }
        getWebhook("h" + oldId)?.let { (url, secret) ->
            val hooks = webhooksJson(); hooks.remove("h" + oldId)
            hooks.put("h" + newId, JSONObject().put("url", url).put("secret", secret))
            e.putString("webhooks", hooks.toString())
        }
        // The edits above are applied before the guest templates are rewritten, because the
        // templates are saved in a second, separate edit.
        e.apply()
        val o = guestTemplatesJson()
        val affected = o.keys().asSequence().filter { it.endsWith("n" + oldId) }.toList()
        if (affected.isNotEmpty()) {
            for (k in affected) {
                o.put(k.removeSuffix("n" + oldId) + "n" + newId, o.getJSONObject(k))
                o.remove(k)
            }
            sp.edit().putString("guest_templates", o.toString()).apply()
            invalidateGuestTplCache()
        }
    }

    /**
     * For example, (host "h", id 7) gives "7@h". A blank host or an id of 0 or below gives the
     * bare id, such as "7".
     */
    fun kref(host: String, keyId: Int) =
        if (keyId > 0 && host.isNotBlank()) "$keyId@$host" else keyId.toString()

    // Moves every key-ref scoped preference (and guest templates) from one key reference to another.
    @Synchronized
    private fun moveKeyRef(old: String, new: String) {
        if (old == new) return
        val e = sp.edit()
        for ((k, v) in sp.all) {
            for ((prefix, suffix) in KEY_REF_PATTERNS) {
                val target = when {
                    // An empty suffix needs an exact key. Otherwise the text after the ref is
                    // kept, so "p_7_x" moved from "7" to "7@h" becomes "p_7@h_x".
                    suffix.isEmpty() && k == prefix + old -> prefix + new
                    suffix.isNotEmpty() && k.startsWith(prefix + old + suffix) ->
                        prefix + new + k.substring((prefix + old).length)
                    else -> continue
                }
                when (v) {
                    is String -> e.putString(target, v)
                    is Int -> e.putInt(target, v)
                    is Boolean -> e.putBoolean(target, v)
                    is Long -> e.putLong(target, v)
                    is Float -> e.putFloat(target, v)
                    is Set<*> -> e.putStringSet(target, v.map { it.toString() }.toSet())
                }
                // The break ensures each key is moved by only the first pattern that matches it.
                e.remove(k); break
            }
        }
        // bundle_retry holds refs as its members, not in its key names, so it is updated
        // separately.
        val bs = (sp.getStringSet("bundle_retry", emptySet()) ?: emptySet()).toMutableSet()
        if (bs.remove(old)) {
            bs.add(new)
            e.putStringSet("bundle_retry", bs)
        }
        e.apply()

        val o = guestTemplatesJson()
        val affected = o.keys().asSequence().filter { it.contains("k${old}n") }.toList()
        if (affected.isNotEmpty()) {
            for (k in affected) {
                val id = k.removePrefix("k" + old + "n")
                o.put("k" + new + "n" + id, o.getJSONObject(k))
                o.remove(k)
            }
            sp.edit().putString("guest_templates", o.toString()).apply()
            invalidateGuestTplCache()
        }
    }

    @Synchronized
    fun copyKeySettings(host: String, fromId: Int, toId: Int) {
        val from = kref(host, fromId); val to = kref(host, toId)
        // These prefixes hold key material and pins. They stay with the source key, and only the
        // other settings are copied.
        val withIdOnly = setOf("key_", "owner_guest_label_", "e2ee_guest_", "ble_guest_did_",
            "key_org_", "org_pub_", "press_pub_")
        val e = sp.edit()
        for ((k, v) in sp.all) {
            for ((prefix, suffix) in KEY_REF_PATTERNS) {
                if (prefix in withIdOnly) continue
                val target = when {
                    suffix.isEmpty() && k == prefix + from -> prefix + to
                    suffix.isNotEmpty() && k.startsWith(prefix + from + suffix) ->
                        prefix + to + k.substring((prefix + from).length)
                    else -> continue
                }
                when (v) {
                    is String -> e.putString(target, v)
                    is Int -> e.putInt(target, v)
                    is Boolean -> e.putBoolean(target, v)
                    is Long -> e.putLong(target, v)
                    is Float -> e.putFloat(target, v)
                }
                // Unlike moveKeyRef, the source entry is kept.
                break
            }
        }
        e.apply()
        copyGuestTemplates(host, fromId, toId)
    }

    fun rekeyHostKey(oldId: Int, newId: Int, host: String, oldHost: String = "") {
        moveKeyRef(kref(oldHost, oldId), kref(host, newId))
    }

    fun adoptLegacyKeyRefs(host: String, ids: List<Int>, takenElsewhere: Set<Int>) {
        // This runs once per host. Bare-id refs become "id@host", except ids claimed by another
        // host. Ids of 0 or below would map to themselves.
        if (sp.getBoolean("kref_done_$host", false)) return
        for (id in ids) {
            if (id > 0 && id !in takenElsewhere) moveKeyRef(id.toString(), kref(host, id))
        }
        sp.edit().putBoolean("kref_done_$host", true).apply()
    }

    fun getKeyPlain(host: String, id: Int): String? = sp.getString("key_${kref(host, id)}", null)

    fun removeKeyPlain(host: String, id: Int) {
        val ref = kref(host, id)
        // The key is removed together with its pins, so a later key under the same ref starts
        // without them.
        sp.edit().remove("key_$ref").remove("press_pub_$ref").remove("org_pub_$ref").remove("key_org_$ref").apply()
    }

    fun clearPressPins(host: String) {
        val e = sp.edit()
        for (k in sp.all.keys) {
            if ((k.startsWith("press_pub_") || k.startsWith("org_pub_") || k.startsWith("key_org_"))
                && k.endsWith("@$host")) e.remove(k)
        }
        e.apply()
    }

    fun addOwnKeyPublic(key: String) = addOwnKey(key)

    private fun addOwnKey(key: String) {
        if (!::plainSp.isInitialized) return
        // The stored set is copied before it is changed, because the set returned by getStringSet
        // must not be modified. commit() writes it synchronously.
        val set = plainSp.getStringSet("own_keys", LinkedHashSet())?.toMutableSet() ?: LinkedHashSet()
        if (set.add(keyTag(key))) plainSp.edit().putStringSet("own_keys", set).commit()
    }

    fun isOwnKey(key: String): Boolean {
        if (!::plainSp.isInitialized) return false
        return (plainSp.getStringSet("own_keys", emptySet()) ?: emptySet()).contains(keyTag(key))
    }

    fun addRejectedKey(key: String) {
        if (!::plainSp.isInitialized) return
        val s = plainSp.getStringSet("rejected_keys", LinkedHashSet())?.toMutableSet() ?: LinkedHashSet()
        if (s.add(keyTag(key))) plainSp.edit().putStringSet("rejected_keys", s).commit()
    }

    fun isKeyRejected(key: String): Boolean {
        if (!::plainSp.isInitialized) return false
        return (plainSp.getStringSet("rejected_keys", emptySet()) ?: emptySet()).contains(keyTag(key))
    }

    fun getLastCrashUpload(): Pair<String, Long> {
        // Before plainSp is set, this returns no hash and time 0.
        if (!::plainSp.isInitialized) return "" to 0L
        return (plainSp.getString("last_crash_hash", "") ?: "") to plainSp.getLong("last_crash_ts", 0L)
    }

    fun setLastCrashUpload(hash: String) {
        if (!::plainSp.isInitialized) return
        plainSp.edit().putString("last_crash_hash", hash).putLong("last_crash_ts", System.currentTimeMillis()).commit()
    }

    fun shouldRetryNow(scope: String, id: Int): Boolean {
        // Retry is allowed when no store is set or no time is recorded. It is refused only until
        // the stored "_at" time passes.
        if (!::plainSp.isInitialized) return true
        val base = "retry_${scope}_$id"
        val now = System.currentTimeMillis()
        if (now < plainSp.getLong("${base}_at", 0L)) return false
        return true
    }

}
