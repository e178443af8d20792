package com.calvovik.app.store

import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import kotlin.math.max
import org.json.JSONObject

object Prefs {
    private lateinit var sp: SharedPreferences

    // Which host verified the ring press for this call.
    @Synchronized fun pressVerifiedHost(callId: String): String? = runCatching {
        val m = JSONObject(sp.getString("press_verified", "{}") ?: "{}")
        // Keys are "host|callId". If several hosts match, the one returned depends on key
        // iteration order. A parse failure yields null.
        m.keys().asSequence().firstOrNull { it.endsWith("|$callId") }
            ?.removeSuffix("|$callId")
    }.getOrNull()

    // Drops the local verification record of this call only; other verified
    // calls are untouched.
    @Synchronized fun dropPressVerifiedCall(callId: String) {
        val m = runCatching {
            JSONObject(sp.getString("press_verified", "{}") ?: "{}")
        }.getOrElse { return }
        // Ids are copied to a list first, so nothing is removed from the map while its keys are
        // being iterated.
        val doomed = m.keys().asSequence().filter { it.endsWith("|$callId") }.toList()
        if (doomed.isEmpty()) return
        doomed.forEach { m.remove(it) }
        sp.edit().putString("press_verified", m.toString()).apply()
    }

    // Organization root public key: pinned on first contact (TOFU); an
    // existing pin is never overwritten.
    fun pinOrgPub(host: String, keyId: Int, pubB64: String) {
        val k = "org_pub_${kref(host, keyId)}"
        // The first value written wins. Later calls never replace it.
        if (sp.getString(k, null) == null) sp.edit().putString(k, pubB64).apply()
    }
    fun getOrgPub(host: String, keyId: Int): String? =
        sp.getString("org_pub_${kref(host, keyId)}", null)

    /** Rejects a press id already seen within the freshness window. */
    @Synchronized fun pressNonceFresh(id: String): Boolean {
        val now = System.currentTimeMillis()
        val freshWindow = 25L * 60 * 1000
        val seen = sp.getStringSet("press_nonces", emptySet()) ?: emptySet()
        // Keeps only ids seen in the last 25 min (1,500,000 ms). An entry whose timestamp prefix
        // fails to parse counts as 0 and is dropped.
        val kept = seen.filter { (it.substringBefore('|').toLongOrNull() ?: 0L) > now - freshWindow }
        if (kept.any { it.substringAfter('|') == id }) return false
        // Stored as "millis|id". The timestamp has no '|', so substringAfter('|') gives back the
        // whole id even if the id contains '|'.
        sp.edit().putStringSet("press_nonces", kept.plus("$now|$id").toSet()).apply()
        return true
    }

    /** Current and previous object keys, whichever exist. */
    fun objectKeys(numberId: Int): List<ByteArray> =
        listOfNotNull(getObjectKey(numberId), getObjectKeyPrev(numberId))

    // Socket QR: per-lock owner secret, also written to the backup and read
    // back from it when missing locally.
    fun getSocketOwnerSecret(numId: Int): ByteArray? {
        val s = sp.getString("sock_secret_$numId", null)
            ?: readBackup("sock_secret_$numId") ?: return null
        return try { Base64.decode(s, Base64.NO_WRAP) } catch (e: Exception) { null }
    }
    fun setSocketOwnerSecret(numId: Int, secret: ByteArray) {
        val v = Base64.encodeToString(secret, Base64.NO_WRAP)
        sp.edit().putString("sock_secret_$numId", v).apply()
        writeBackup("sock_secret_$numId", v)
    }
    fun getOrCreateSocketOwnerSecret(numId: Int): ByteArray =
        getSocketOwnerSecret(numId) ?: ByteArray(32).also {
            SecureRandom().nextBytes(it)
            setSocketOwnerSecret(numId, it)
        }
    fun removeSocketOwnerSecret(numId: Int) {
        sp.edit().remove("sock_secret_$numId").apply()
        // Clearing the flag with the secret means the next secret reads as not yet pushed.
        sp.edit().remove("sock_creds_pushed_$numId").apply()   // guard follows the key
    }
    // True once the socket creds were marked as present on this lock.
    fun wasSockCredsPushed(numId: Int): Boolean =
        sp.getBoolean("sock_creds_pushed_$numId", false)
    fun setSockCredsPushed(numId: Int) {
        sp.edit().putBoolean("sock_creds_pushed_$numId", true).apply()
    }

    // ── Per-guest BLE revocation ────────────────────────────────────────────
    // Signed records per lock, keyed by guest id; a record only replaces one
    // with a lower version.
    @Synchronized fun putBleRevoke(lockDid: Int, r: BleRevRec): Boolean {
        // If the stored map cannot be parsed, it is replaced by one holding only this record.
        val map = runCatching { JSONObject(sp.getString("blerev_$lockDid", "{}") ?: "{}") }.getOrDefault(JSONObject())
        val old = map.optJSONObject(r.guestId.toString())
        // An equal version is rejected too, so storing the same record again returns false.
        if (old != null && old.optInt("v", 0) >= r.version) return false
        map.put(r.guestId.toString(), JSONObject().put("v", r.version).put("r", if (r.revoked) 1 else 0)
            .put("s", Base64.encodeToString(r.sig, Base64.NO_WRAP)))
        sp.edit().putString("blerev_$lockDid", map.toString()).apply()
        return true
    }
    fun getBleRevokes(lockDid: Int): List<BleRevRec> {
        val map = runCatching { JSONObject(sp.getString("blerev_$lockDid", "{}") ?: "{}") }.getOrElse { return emptyList() }
        return map.keys().asSequence().mapNotNull { k ->
            val o = map.optJSONObject(k) ?: return@mapNotNull null
            // Keys that are not integers are skipped. A signature that fails to decode becomes an
            // empty array, and the record is kept.
            BleRevRec(k.toIntOrNull() ?: return@mapNotNull null, o.optInt("v"), o.optInt("r") == 1,
                runCatching { Base64.decode(o.optString("s"), Base64.NO_WRAP) }.getOrDefault(ByteArray(0)))
        }.toList()
    }
    // Entries not yet confirmed written onto THIS bridge's lock.
    fun pendingBleRevokes(lockDid: Int): List<BleRevRec> {
        val done = runCatching { JSONObject(sp.getString("blerevdone_$lockDid", "{}") ?: "{}") }.getOrDefault(JSONObject())
        // A guest with no written mark counts as version 0, so all its stored records are pending.
        return getBleRevokes(lockDid).filter { it.version > done.optInt(it.guestId.toString(), 0) }
    }
    @Synchronized fun markBleRevokeWritten(lockDid: Int, guestId: Int, version: Int) {
        val done = runCatching { JSONObject(sp.getString("blerevdone_$lockDid", "{}") ?: "{}") }.getOrDefault(JSONObject())
        // The written mark only moves up. A late confirmation for an older version is ignored.
        if (done.optInt(guestId.toString(), 0) >= version) return
        sp.edit().putString("blerevdone_$lockDid", done.put(guestId.toString(), version).toString()).apply()
    }
    /** Strictly increasing BLE-revocation version per lock, never below the
     *  current Unix time in seconds. */
    @Synchronized fun nextBleRevokeVersion(lockDid: Int): Int {
        val seed = (System.currentTimeMillis() / 1000L).toInt()
        // Example: stored 500, seed 400 gives 501; stored 300, seed 400 gives 400. The result is
        // always above the stored value, even if the clock goes back.
        val v = max(sp.getInt("blerevver_$lockDid", 0) + 1, seed)
        sp.edit().putInt("blerevver_$lockDid", v).apply()
        return v
    }

    /** Strictly increasing revocation version per lock, never below the
     *  current Unix time in seconds. */
    @Synchronized fun nextRevokeVersion(numId: Int): Int {
        val seed = (System.currentTimeMillis() / 1000L).toInt()
        // Same rule as nextBleRevokeVersion, with its own counter per lock.
        val v = max(sp.getInt("revver_$numId", 0) + 1, seed)
        sp.edit().putInt("revver_$numId", v).apply()
        return v
    }

    // ── Socket-QR revocation ─────────────────────────────────────────────────
    // Revoke records stored together with the host they belong to.
    @Synchronized fun putSocketRevoke(host: String, numberId: Int, message: JSONObject) {
        val all = JSONObject(sp.getString("socket_revoke_records", "{}") ?: "{}")
        // Keyed by host, lock number and guest id, so storing the same
        // revocation again replaces the earlier record.
        all.put("$host:$numberId:${message.getInt("guest_id")}",
            JSONObject().put("host", host).put("message", message))
        // commit() writes synchronously, so a failed write throws here instead of dropping the
        // revocation unnoticed.
        if (!sp.edit().putString("socket_revoke_records", all.toString()).commit()) {
            throw IllegalStateException("Cannot persist socket revocation")
        }
    }
    @Synchronized fun getSocketRevokes(host: String): List<JSONObject> {
        val all = JSONObject(sp.getString("socket_revoke_records", "{}") ?: "{}")
        return all.keys().asSequence().map { all.getJSONObject(it) }
            .filter { it.optString("host") == host }.map { it.getJSONObject("message") }.toList()
    }

    // ── Incoming E2EE ──────────────────────────────────────────────
    // Socket-QR credentials received as a guest, raw JSON map keyed by numberId.
    fun saveIncomingSocketRaw(localKeyId: Int, obj: JSONObject?) {
        // Null or empty input removes the entry instead of storing an empty map.
        if (obj == null || obj.length() == 0) sp.edit().remove("incoming_sock_$localKeyId").apply()
        else sp.edit().putString("incoming_sock_$localKeyId", obj.toString()).apply()
    }
    fun getIncomingSocketCred(localKeyId: Int, numId: Int): GuestSocketCred? {
        val s = sp.getString("incoming_sock_$localKeyId", null) ?: return null
        return try {
            // A missing field or bad Base64 in any part makes the whole credential null.
            val o = JSONObject(s).optJSONObject(numId.toString()) ?: return null
            GuestSocketCred(
                o.optInt("guest_id"),
                Base64.decode(o.getString("token"), Base64.NO_WRAP),
                Base64.decode(o.getString("sig"), Base64.NO_WRAP),
                Base64.decode(o.getString("gkey"), Base64.NO_WRAP)
            )
        } catch (e: Exception) { null }
    }

    // Per-key guest share key wrapped under the master key.
    fun setKeyGuestKey(host: String, keyId: Int, key: ByteArray) {
        val m = getOrCreateMasterKey()
        sp.edit().putString("e2ee_guest_${kref(host, keyId)}", Crypto.encrypt(m, key)).apply()
    }
    fun getKeyGuestKey(host: String, keyId: Int): ByteArray? {
        val v = sp.getString("e2ee_guest_${kref(host, keyId)}", null) ?: return null
        // Decryption failure, for example under a different master key, returns null.
        return try { Crypto.decrypt(getOrCreateMasterKey(), v) } catch (e: Exception) { null }
    }
    // Drops this key's guest share key.
    fun removeKeyGuestKey(host: String, keyId: Int) {
        sp.edit().remove("e2ee_guest_${kref(host, keyId)}").apply()
    }
    // Incoming guest share key, wrapped under the master key.
    fun setIncomingGuestKGuest(localKeyId: Int, key: ByteArray) {
        val m = getOrCreateMasterKey()
        sp.edit().putString("e2ee_in_guest_$localKeyId", Crypto.encrypt(m, key)).apply()
    }
    fun getIncomingGuestKGuest(localKeyId: Int): ByteArray? {
        val v = sp.getString("e2ee_in_guest_$localKeyId", null) ?: return null
        return try { Crypto.decrypt(getOrCreateMasterKey(), v) } catch (e: Exception) { null }
    }

}
