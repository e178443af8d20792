package com.calvovik.app.store

import android.content.SharedPreferences
import com.calvovik.app.data.ObjAccess
import org.json.JSONObject

object Prefs {
    private lateinit var sp: SharedPreferences

    // ── default object access ────────────────────────────────────────────

    fun getDefaultObjAccess(): ObjAccess = try {
        // A missing value parses as "{}", and corrupt JSON falls back to a default ObjAccess.
        ObjAccess.fromJson(JSONObject(sp.getString("default_obj_access", "{}") ?: "{}"))
    } catch (_: Exception) {
        ObjAccess()
    }

    fun setDefaultObjAccess(a: ObjAccess) =
        sp.edit().putString("default_obj_access", a.toJson(0).toString()).apply()

    // ── owner mode ───────────────────────────────────────────────────────

    // Friendly labels for owner-mode guests
    fun setOwnerSelfLabel(label: String) = sp.edit().putString("owner_self_label", label).apply()
    fun setOwnerGuestLabel(host: String, keyId: Int, label: String) =
        sp.edit().putString("owner_guest_label_${kref(host, keyId)}", label).apply()

    fun getOwnerGuestLabel(host: String, keyId: Int): String =
        sp.getString("owner_guest_label_${kref(host, keyId)}", "") ?: ""

    fun removeOwnerGuestLabel(host: String, keyId: Int) =
        sp.edit().remove("owner_guest_label_${kref(host, keyId)}").apply()

    // ── pause/resume per-object ──────────────────────────────────────────────

    // Remember the previous mode of a paused number, so re-enabling it returns
    // to the previous state
    fun getPausedPrevMode(host: String, keyId: Int): String? =
        sp.getString("paused_prev_${kref(host, keyId)}", null)

    fun setPausedPrevMode(host: String, keyId: Int, mode: String?) {
        val k = "paused_prev_${kref(host, keyId)}"
        if (mode == null) sp.edit().remove(k).apply() else sp.edit().putString(k, mode).apply()
    }

    // ── app settings ────────────────────────────────────────────────────

    // Master volume of the app 0.0..1.0
    fun getAppVolume(): Float = sp.getFloat("app_volume", 0.10f).coerceIn(0f, 1f)
    /**
     * Clamped on both write and read, so a stored value outside the range still reads as 0..1.
     */
    fun setAppVolume(v: Float) = sp.edit().putFloat("app_volume", v.coerceIn(0f, 1f)).apply()

    // ── end-to-end encryption ────────────────────────────────────────────

    fun getOrCreateMasterKey(): ByteArray {
        val s = sp.getString("e2ee_master_key", null)
        // apply() updates the in-memory map at once, so calls made right after creation read the
        // same key.
        if (s != null) return Crypto.base64UrlDecode(s)
        val k = Crypto.generateKey()
        sp.edit().putString("e2ee_master_key", Crypto.base64UrlEncode(k)).apply()
        return k
    }

    // The key of a number; creating (encrypting with the master) on first
    // request.
    fun getOrCreateObjectKey(numberId: Int): ByteArray {
        val s = sp.getString("e2ee_obj_$numberId", null)
        // Unlike getObjectKey, a decryption failure here throws instead of returning null.
        if (s != null) return Crypto.decrypt(getOrCreateMasterKey(), s)
        val k = Crypto.generateKey()
        sp.edit().putString("e2ee_obj_$numberId", Crypto.encrypt(getOrCreateMasterKey(), k)).apply()
        markBackupStale()
        return k
    }

    // The raw number key; null if not created or not decryptable.
    fun getObjectKey(numberId: Int): ByteArray? {
        val s = sp.getString("e2ee_obj_$numberId", null) ?: return null
        return try { Crypto.decrypt(getOrCreateMasterKey(), s) } catch (_: Exception) { null }
    }

    // Remove the number key together with its previous key and epoch.
    fun removeObjectKey(numberId: Int) {
        sp.edit()
            .remove("e2ee_obj_$numberId").remove("e2ee_obj_prev_$numberId")
            .remove("e2ee_obj_epoch_$numberId")
            .apply()
    }

    // Counter of the epoch of a number's key: incremented when rotated.
    fun objectKeyEpoch(numberId: Int): Int = sp.getInt("e2ee_obj_epoch_$numberId", 1)

    // The previous key of a number; null if never rotated.
    fun getObjectKeyPrev(numberId: Int): ByteArray? {
        val s = sp.getString("e2ee_obj_prev_$numberId", null) ?: return null
        return try { Crypto.decrypt(getOrCreateMasterKey(), s) } catch (_: Exception) { null }
    }

    // Rotate the number key: the old one goes into "prev", a new one
    // is created and encrypted with the master.
    fun rotateObjectKey(numberId: Int): ByteArray {
        val master = getOrCreateMasterKey()
        // The old value is still encrypted with the master and is copied as is. Only one previous
        // key is kept, and if there is no current key, any stored previous key stays unchanged.
        val old = sp.getString("e2ee_obj_$numberId", null)
        val fresh = Crypto.generateKey()
        val e = sp.edit()
            .putString("e2ee_obj_$numberId", Crypto.encrypt(master, fresh))
            .putInt("e2ee_obj_epoch_$numberId", objectKeyEpoch(numberId) + 1)
        if (old != null) e.putString("e2ee_obj_prev_$numberId", old)
        e.apply()
        markBackupStale()
        return fresh
    }

    // Store the encrypted blob of a number; a null or blank blob clears it.
    fun setObjectCipher(numberId: Int, blob: String?) {
        if (!blob.isNullOrBlank()) sp.edit().putString("e2ee_obj_blob_$numberId", blob).apply()
        else sp.edit().remove("e2ee_obj_blob_$numberId").apply()
    }

    fun getObjectCipher(numberId: Int): String? = sp.getString("e2ee_obj_blob_$numberId", null)

    // ── local phone ───────────────────────────────────────────────────────

    // Save/read the local phone of a number
    fun setLocalPhone(numberId: Int, phone: String?) {
        if (!phone.isNullOrBlank()) sp.edit().putString("local_phone_$numberId", phone).apply()
        else sp.edit().remove("local_phone_$numberId").apply()
    }

    fun getLocalPhone(numberId: Int): String? = sp.getString("local_phone_$numberId", null)

    // ── local webhook of the number ───────────────────────────────────────────

    // The number's webhook: URL and secret, stored locally. A null or blank
    // value clears the stored one.
    fun setLocalWebhook(numberId: Int, url: String?, secret: String?) {
        // One edit, so the URL and the secret are always committed together.
        val e = sp.edit()
        if (!url.isNullOrBlank()) e.putString("local_wh_url_$numberId", url)
        else e.remove("local_wh_url_$numberId")
        if (!secret.isNullOrBlank()) e.putString("local_wh_sec_$numberId", secret)
        else e.remove("local_wh_sec_$numberId")
        e.apply()
    }

    fun getLocalWebhookUrl(numberId: Int): String? = sp.getString("local_wh_url_$numberId", null)
    fun getLocalWebhookSecret(numberId: Int): String? =
        sp.getString("local_wh_sec_$numberId", null)

    // ── signing keys ─────────────────────────────────────────────────────

    // Public signing key of a keyID on a host.
    fun getKeySignPub(host: String, keyId: Int): String? =
        sp.getString("press_pub_${kref(host, keyId)}", null)

    // Public signing key of a keyID taken from a voucher.
    fun setVouchedSignPub(host: String, keyId: Int, pubB64: String) {
        sp.edit().putString("press_pub_${kref(host, keyId)}", pubB64).apply()
    }

    // Known signing key of an organisation, by host and orgId. Setting it also
    // updates the cached pubs of all keys bound to that organisation; a null
    // or blank value clears it.
    fun setOrgKnownPub(host: String, orgId: Int, pubB64: String?) {
        // 0 is what getKeyOrg returns for an unbound key, so non-positive ids are ignored.
        if (orgId <= 0) return
        val k = "org_known_pub_$orgId@$host"
        val e = sp.edit()
        if (pubB64.isNullOrBlank()) {
            e.remove(k)
        } else {
            e.putString(k, pubB64)
            // update the cached pubs of all keys of the org
            sp.all.forEach { (key, v) ->
                if (key.startsWith("key_org_") && key.endsWith("@$host") && v == orgId) {
                    e.putString("org_pub_${key.removePrefix("key_org_")}", pubB64)
                }
            }
        }
        e.apply()
    }

    // Ties a keyID to an orgId.
    fun setKeyOrg(host: String, keyId: Int, orgId: Int) {
        sp.edit().putInt("key_org_${kref(host, keyId)}", orgId).apply()
    }

    fun getKeyOrg(host: String, keyId: Int): Int = sp.getInt("key_org_${kref(host, keyId)}", 0)

    fun getOrgKnownPub(host: String, orgId: Int): String? =
        sp.getString("org_known_pub_$orgId@$host", null)

    /**
     * All press_verified access is locked on Prefs because each call reads, edits and rewrites one
     * JSON string, so concurrent calls could otherwise drop each other's entries.
     */
    @Synchronized
    fun putPressVerified(id: String, keyId: Int, num: Int, action: String) {
        val now = System.currentTimeMillis()
        // Entries older than one hour are dropped on each insert, and an unreadable stored value
        // restarts from an empty map.
        val m = runCatching {
            val raw = JSONObject(sp.getString("press_verified", "{}") ?: "{}")
            val out = JSONObject()
            for (k in raw.keys()) {
                val o = raw.optJSONObject(k) ?: continue
                if (now - o.optLong("t") < 60 * 60 * 1000L) out.put(k, o)
            }
            out
        }.getOrElse { JSONObject() }
        // The new entry has no "ok" flag, so takePressVerified ignores it until
        // acceptPressVerifiedCall marks it.
        m.put(id, JSONObject().put("k", keyId).put("n", num).put("a", action)
            .put("t", now))
        sp.edit().putString("press_verified", m.toString()).apply()
    }

    @Synchronized
    fun takePressVerified(id: String): Triple<Int, Int, String>? {
        val m = runCatching { JSONObject(sp.getString("press_verified", "{}") ?: "{}") }.getOrNull()
            ?: return null
        val o = m.optJSONObject(id) ?: return null
        // An unaccepted entry is left in place so a later accept can still mark it.
        if (!o.optBoolean("ok")) return null
        // An accepted entry is consumed before the age check, so an expired one is removed and
        // still yields null.
        m.remove(id)
        sp.edit().putString("press_verified", m.toString()).apply()
        // Accepted entries are honoured for under 4 minutes from creation, even though they are
        // kept up to an hour.
        if (System.currentTimeMillis() - o.optLong("t") >= 4 * 60 * 1000L) return null
        return Triple(o.optInt("k"), o.optInt("n"), o.optString("a"))
    }

    @Synchronized
    fun acceptPressVerifiedCall(callId: String): String? {
        val m = runCatching { JSONObject(sp.getString("press_verified", "{}") ?: "{}") }.getOrNull() ?: return null
        // Ids are expected as "<prefix>|<callId>"; only the first match is accepted, and for
        // "abc|42" with callId "42" the result is "abc".
        val id = m.keys().asSequence().firstOrNull { it.endsWith("|$callId") } ?: return null
        m.getJSONObject(id).put("ok", true)
        sp.edit().putString("press_verified", m.toString()).apply()
        return id.removeSuffix("|$callId")
    }

}
