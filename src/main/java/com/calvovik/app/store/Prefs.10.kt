package com.calvovik.app.store

import android.content.SharedPreferences
import org.json.JSONObject

object Prefs {
    /**
     * Every accessor throws UninitializedPropertyAccessException until sp is assigned.
     */
    private lateinit var sp: SharedPreferences

    fun setDelegatePair(localKeyId: Int, pubB64: String, privB64: String) {
        // Only the private half is encrypted with the master key. The public half is stored as
        // plain text.
        val mk = getOrCreateMasterKey()
        sp.edit()
            .putString("dlg_pub_$localKeyId", pubB64)
            .putString("dlg_priv_$localKeyId", Crypto.encryptString(mk, privB64))
            .apply()
    }
    fun getDelegatePub(localKeyId: Int): String? = sp.getString("dlg_pub_$localKeyId", null)
    fun getDelegatePriv(localKeyId: Int): String? {
        val enc = sp.getString("dlg_priv_$localKeyId", null) ?: return null
        // A decrypt failure returns null, the same as a missing entry, so callers cannot tell the
        // two apart.
        return try { Crypto.decryptString(getOrCreateMasterKey(), enc) } catch (e: Exception) { null }
    }
    fun setGuestKeyGrp(localKeyId: Int, grp: String) {
        sp.edit().putString("share_grp_$localKeyId", grp).apply()
    }
    fun getGuestKeyGrp(localKeyId: Int): String? = sp.getString("share_grp_$localKeyId", null)
    fun setSharePair(grp: String, pubB64: String, privB64: String) {
        sp.edit()
            .putString("share_pub_$grp", pubB64)
            .putString("share_priv_$grp", Crypto.encryptString(getOrCreateMasterKey(), privB64))
            .apply()
    }
    fun getSharePub(grp: String): String? = sp.getString("share_pub_$grp", null)
    fun getSharePriv(grp: String): String? {
        val enc = sp.getString("share_priv_$grp", null) ?: return null
        return try { Crypto.decryptString(getOrCreateMasterKey(), enc) } catch (e: Exception) { null }
    }

    // Recently-seen encrypted messages (last 100 hashes); true if already seen.
    @Synchronized
    fun seenMessage(cipher: String): Boolean {
        val h = msgHash(cipher)
        val seen = (sp.getString("msg_seen", "") ?: "").split(',').filter { it.isNotBlank() }
        if (h in seen) return true
        // The check above runs before this write, so the first call for a cipher returns false and
        // later calls return true. Only the newest 100 hashes are kept, so an evicted hash counts
        // as unseen again.
        sp.edit().putString("msg_seen", (seen + h).takeLast(100).joinToString(",")).apply()
        return false
    }

    // Passwords journal: returns the ids not yet recorded for this host and records them.
    @Synchronized
    fun passJournalNew(host: String, ids: List<Int>): Set<Int> {
        val k = "pass_journal_$host"
        // Entries that are not integers are dropped on read.
        val seen = (sp.getString(k, "") ?: "").split(',').mapNotNull { it.toIntOrNull() }
        // Duplicate ids in the input collapse to one entry. An empty list returns an empty set and
        // writes nothing.
        val fresh = ids.filter { it !in seen }.toSet()
        if (fresh.isNotEmpty()) {
            // Only the last 500 ids are kept, so an id pushed out of the window is reported as
            // fresh again. The lock covers only this object's callers, not other writers of the
            // same key.
            sp.edit().putString(k, (seen + fresh).takeLast(500).joinToString(",")).apply()
        }
        return fresh
    }

    fun setShareFrom(grp: String, name: String) { sp.edit().putString("share_from_$grp", name).apply() }
    /**
     * A stored blank name reads back as null.
     */
    fun getShareFrom(grp: String): String? = sp.getString("share_from_$grp", null)?.ifBlank { null }
    fun setPassedName(grp: String, name: String) { sp.edit().putString("passed_name_$grp", name).apply() }
    fun getPassedName(grp: String): String? = sp.getString("passed_name_$grp", null)?.ifBlank { null }
    fun setPassedWk(grp: String, wk: String) { sp.edit().putString("passed_wk_$grp", wk).apply() }
    fun getPassedWk(grp: String): String? = sp.getString("passed_wk_$grp", null)
    fun setShareWk(grp: String, wk: String) { sp.edit().putString("share_wk_$grp", wk).apply() }
    fun getShareWk(grp: String): String? = sp.getString("share_wk_$grp", null)

    fun setIncomingDepth(localKeyId: Int, depth: Int) {
        sp.edit().putInt("dlg_depth_$localKeyId", depth).apply()
    }
    /**
     * Defaults to 0 when no depth was stored.
     */
    fun getIncomingDepth(localKeyId: Int): Int = sp.getInt("dlg_depth_$localKeyId", 0)
    fun setIncomingObjectKey(localKeyId: Int, numberId: Int, key: ByteArray) {
        val mk = getOrCreateMasterKey()
        sp.edit().putString("e2ee_in_obj_${localKeyId}_$numberId", Crypto.encrypt(mk, key)).apply()
    }
    fun getIncomingObjectKey(localKeyId: Int, numberId: Int): ByteArray? {
        val enc = sp.getString("e2ee_in_obj_${localKeyId}_$numberId", null) ?: return null
        return try { Crypto.decrypt(getOrCreateMasterKey(), enc) } catch (e: Exception) { null }
    }
    // Previous object key, kept alongside the current one.
    fun setIncomingObjectKeyPrev(localKeyId: Int, numberId: Int, key: ByteArray) {
        sp.edit().putString("e2ee_in_objp_${localKeyId}_$numberId", Crypto.encrypt(getOrCreateMasterKey(), key)).apply()
    }
    fun getIncomingObjectKeyPrev(localKeyId: Int, numberId: Int): ByteArray? {
        val enc = sp.getString("e2ee_in_objp_${localKeyId}_$numberId", null) ?: return null
        return try { Crypto.decrypt(getOrCreateMasterKey(), enc) } catch (e: Exception) { null }
    }
    /** Stored incoming object keys: current first, then previous. */
    fun incomingObjectKeys(localKeyId: Int, numberId: Int): List<ByteArray> =
        listOfNotNull(getIncomingObjectKey(localKeyId, numberId),
            getIncomingObjectKeyPrev(localKeyId, numberId))

    fun setIncomingWelcome(localKeyId: Int, text: String) {
        // A blank text removes the entry, and the getter then returns "".
        if (text.isBlank()) sp.edit().remove("e2ee_in_welcome_$localKeyId").apply()
        else sp.edit().putString("e2ee_in_welcome_$localKeyId", text).apply()
    }
    fun getIncomingWelcome(localKeyId: Int): String =
        sp.getString("e2ee_in_welcome_$localKeyId", "") ?: ""

    fun setIncomingTemplate(localKeyId: Int, numberId: Int, json: String) {
        sp.edit().putString("e2ee_in_tpl_${localKeyId}_$numberId", json).apply()
    }
    fun getIncomingTemplateJson(localKeyId: Int, numberId: Int): org.json.JSONObject? {
        val raw = sp.getString("e2ee_in_tpl_${localKeyId}_$numberId", null) ?: return null
        return try { org.json.JSONObject(raw) } catch (e: Exception) { null }
    }
    fun setIncomingOwnerTemplate(localKeyId: Int, numberId: Int, json: String) {
        sp.edit().putString("e2ee_in_tplo_${localKeyId}_$numberId", json).apply()
    }
    fun getIncomingOwnerTemplate(localKeyId: Int, numberId: Int): GuestTemplate? {
        val raw = sp.getString("e2ee_in_tplo_${localKeyId}_$numberId", null) ?: return null
        // Bad JSON or a failed parse returns null instead of throwing.
        return runCatching { parseGuestTemplate(org.json.JSONObject(raw)) }.getOrNull()
    }

    // Raw guest template JSON for a key's number.
    fun getGuestTemplateRaw(host: String, keyId: Int, numId: Int): org.json.JSONObject? =
        guestTemplatesJson().optJSONObject(gtKey(kref(host, keyId), numId))

    // Custom object order. An empty list removes it.
    fun getObjectOrder(): List<Int> {
        val raw = sp.getString("object_order", null) ?: return emptyList()
        // Bad entries are skipped. For example, "3, x,5" reads back as [3, 5].
        return raw.split(",").mapNotNull { it.trim().toIntOrNull() }
    }
    fun setObjectOrder(ids: List<Int>) {
        if (ids.isEmpty()) sp.edit().remove("object_order").apply()
        else sp.edit().putString("object_order", ids.joinToString(",")).apply()
    }
    // Custom order for the "All" list's key+action entries. An empty list removes it.
    fun getActionOrder(): List<String> {
        val raw = sp.getString("all_action_order", null) ?: return emptyList()
        return raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    }
    fun setActionOrder(keys: List<String>) {
        // Keys must not contain commas, or they split into separate entries on read.
        if (keys.isEmpty()) sp.edit().remove("all_action_order").apply()
        else sp.edit().putString("all_action_order", keys.joinToString(",")).apply()
    }
    /** Welcome text stored for a key (empty = none). */
    fun getKeyWelcome(host: String, keyId: Int): String =
        sp.getString("welcome_k" + kref(host, keyId), "") ?: ""
}
