package com.calvovik.app.store

import android.content.SharedPreferences
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

object Prefs {
    /**
     * Must be assigned before any member is called; until then every read or write throws, since
     * the property is lateinit.
     */
    private lateinit var sp: SharedPreferences

    fun getKeyNumberServeInCall(host: String, keyId: Int, numberId: Int): Boolean =
        sp.getBoolean("serveincall_k${kref(host, keyId)}_n$numberId", false)

    fun setKeyNumberServeInCall(host: String, keyId: Int, numberId: Int, v: Boolean) =
        sp.edit().putBoolean("serveincall_k${kref(host, keyId)}_n$numberId", v).apply()

    fun getKeyNumberUrlMode(host: String, keyId: Int, numberId: Int): String =
        sp.getString("urlmode_k${kref(host, keyId)}_n$numberId", "phone") ?: "phone"

    fun setKeyNumberUrlMode(host: String, keyId: Int, numberId: Int, mode: String) =
        sp.edit().putString("urlmode_k${kref(host, keyId)}_n$numberId", mode).apply()

    // ── Sounds ──
    fun getNotificationSound(): String = sp.getString("notif_sound", "preset:0") ?: "preset:0"
    fun setNotificationSound(value: String) = sp.edit().putString("notif_sound", value).apply()

    fun getEventSoundUri(event: String): String? =
        sp.getString("sound_$event", null)
    fun setEventSoundUri(event: String, uri: String?) {
        // A null uri removes the entry, so the getter returns null again.
        if (uri == null) sp.edit().remove("sound_$event").apply()
        else sp.edit().putString("sound_$event", uri).apply()
    }
    fun isEventSoundMuted(event: String): Boolean = sp.getBoolean("mute_$event", false)
    fun setEventSoundMuted(event: String, muted: Boolean) =
        sp.edit().putBoolean("mute_$event", muted).apply()

    fun markRestoreAsked(host: String) =
        sp.edit().putLong("restore_asked_$host", System.currentTimeMillis()).apply()
    fun restoreAskedRecently(host: String) =
        System.currentTimeMillis() - sp.getLong("restore_asked_$host", 0L) < 60 * 60_000L

    fun getLastExitSeen(): Long = sp.getLong("last_exit_seen", 0L)
    fun setLastExitSeen(v: Long) = sp.edit().putLong("last_exit_seen", v).apply()

    // ── Authentication ──
    fun getAppLockEnabled(): Boolean = sp.getBoolean("app_lock", false)
    fun setAppLockEnabled(v: Boolean) = sp.edit().putBoolean("app_lock", v).apply()

    fun getAppCodeHash(): String? = sp.getString("app_code_hash", null)
    fun setAppCodeHash(v: String?) = sp.edit().let {
        if (v == null) it.remove("app_code_hash") else it.putString("app_code_hash", v)
    }.apply()

    fun getAppCodeSalt(): String? = sp.getString("app_code_salt", null)
    fun setAppCodeSalt(v: String?) = sp.edit().let {
        if (v == null) it.remove("app_code_salt") else it.putString("app_code_salt", v)
    }.apply()

    fun getAppCodeFails(): Int = sp.getInt("app_code_fails", 0)
    /**
     * commit writes the failure count before the call returns, so it still counts if the process
     * is killed right after.
     */
    fun setAppCodeFails(v: Int) { sp.edit().putInt("app_code_fails", v).commit() }

    fun getAppCodeLockedUntil(): Long = sp.getLong("app_code_until", 0L)
    /**
     * Written synchronously for the same reason as the failure count.
     */
    fun setAppCodeLockedUntil(v: Long) { sp.edit().putLong("app_code_until", v).commit() }

    fun getAppCodeBio(): Boolean = sp.getBoolean("app_code_bio", false)
    fun setAppCodeBio(v: Boolean) = sp.edit().putBoolean("app_code_bio", v).apply()

    fun pendingKeyMoves(): String? = sp.getString("restore_pending_moves", null)
    fun setPendingKeyMoves(json: String?) {
        if (json == null) sp.edit().remove("restore_pending_moves").apply()
        else sp.edit().putString("restore_pending_moves", json).apply()
    }

    // ── Key-backup status ──
    fun markBackupDone() =
        sp.edit().putLong("backup_at", System.currentTimeMillis())
            .putBoolean("backup_stale", false).apply()
    fun markBackupStale() = sp.edit().putBoolean("backup_stale", true).apply()
    fun backupAt(): Long = sp.getLong("backup_at", 0L)
    fun isBackupStale(): Boolean = sp.getBoolean("backup_stale", false)

    // ── Backup reminder time ──
    fun backupReminderAt(): Long = sp.getLong("backup_reminder_at", 0L)
    fun setBackupReminderAt(v: Long) = sp.edit().putLong("backup_reminder_at", v).apply()

    // Returns the stored failed-restore count and clears it.
    fun takeRestoreKeysFailed(): Int {
        val v = sp.getInt("restore_keys_failed", 0)
        // Removes the entry only when one exists, so reading with nothing stored changes nothing
        // and returns 0.
        if (sp.contains("restore_keys_failed")) sp.edit().remove("restore_keys_failed").apply()
        return v
    }

    // ── Device-bound keys, by key hash ──
    fun setDeviceKeyBound(keyHash: String, enabled: Boolean) {
        // false removes the entry rather than storing false; the getter defaults to false either
        // way.
        if (enabled) sp.edit().putBoolean("devkey_$keyHash", true).apply()
        else sp.edit().remove("devkey_$keyHash").apply()
    }
    fun isDeviceKeyBound(keyHash: String): Boolean = sp.getBoolean("devkey_$keyHash", false)

    // ── Device identification ──
    // A legacy fingerprint is used until the host (or key) has been moved to the per-host
    // fingerprint, which is an HMAC of the host keyed by the install seed.
    fun fpFor(host: String): String {
        // The legacy fingerprint wins only while it exists and this host is not in the moved set.
        // Once finishFpMove removes it, every host gets its own HMAC fingerprint.
        val legacy = legacyFp()
        return if (legacy == null || fpMovedHosts().contains(host)) newFpFor(host) else legacy
    }

    fun newFpFor(host: String): String = fpFrom(fpSeed(), host)

    fun legacyFp(): String? = sp.getString("device_fp", null)?.takeIf { it.isNotBlank() }

    fun fpMovedHosts(): Set<String> = sp.getStringSet("fp2_hosts", emptySet()) ?: emptySet()

    fun fpMovedKeys(): Set<String> = sp.getStringSet("fp2_keys", emptySet()) ?: emptySet()

    fun markFpMovedHost(host: String) {
        // plus builds a new set, so the set returned by getStringSet is never modified in place.
        sp.edit().putStringSet("fp2_hosts", fpMovedHosts() + host).commit()
    }

    fun markFpMovedKey(keyHash: String) {
        sp.edit().putStringSet("fp2_keys", fpMovedKeys() + keyHash).commit()
    }

    fun finishFpMove() {
        sp.edit().remove("device_fp").remove("fp2_hosts").remove("fp2_keys").commit()
    }

    fun fpFrom(seed: String, host: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(seed.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        // Lowercasing with Locale.ROOT gives the same fingerprint for "Example.com" and
        // "example.com" on every device locale. The 32-byte digest becomes 64 hex characters.
        val digest = mac.doFinal("calvovik-fp-v2|${host.lowercase(Locale.ROOT)}".toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { b -> "%02x".format(b) }
    }

    fun fpForKey(userKey: String, host: String? = null): String {
        val legacy = legacyFp()
        // A key stays on the legacy fingerprint until its hash is marked as moved.
        if (legacy != null && !fpMovedKeys().contains(GuestSign.keyHash(userKey))) return legacy
        val key = getGuestKeys().firstOrNull { it.key == userKey }
        // The host comes from the stored key first, then the argument, then the server host.
        return newFpFor(key?.host ?: host ?: getServerHost())
    }

    fun fpForNewKey(userKey: String, host: String): String {
        // Marking the key as moved makes later fpForKey calls for it return this per-host value,
        // not the legacy one.
        if (legacyFp() != null) markFpMovedKey(GuestSign.keyHash(userKey))
        return newFpFor(host)
    }

    // The install's fingerprint seed, created once where missing.
    @Synchronized
    fun fpSeed(): String {
        val s = sp.getString("fp_seed", null)
        if (!s.isNullOrBlank()) return s
        // 32 random bytes make a 64-character hex seed.
        val seed = ByteArray(32).also { SecureRandom().nextBytes(it) }
            .joinToString("") { b -> "%02x".format(b) }
        // commit writes the seed before it is returned, so the fingerprints derived from it stay
        // stable across restarts.
        sp.edit().putString("fp_seed", seed).commit()
        return seed
    }

    // ── Install identity ──
    // A random per-install id, created once where missing together with its first-seen time.
    fun getInstallId(): String {
        val v = sp.getString("install_id", null)
        // A blank stored id counts as missing and is replaced.
        if (!v.isNullOrBlank()) return v
        val fresh = UUID.randomUUID().toString()
        sp.edit()
            .putString("install_id", fresh)
            .putLong("install_first_seen_ms", System.currentTimeMillis())
            .apply()
        return fresh
    }

    // When this install was first seen; set to now if not yet stored.
    fun getInstallFirstSeenMs(): Long {
        var v = sp.getLong("install_first_seen_ms", 0L)
        // 0 means unset. If getInstallId already stored a time, that time is kept.
        if (v == 0L) { v = System.currentTimeMillis(); sp.edit().putLong("install_first_seen_ms", v).apply() }
        return v
    }

    // ── Owner self-label ──
    // Device-local label for this phone; empty by default.
    fun getOwnerSelfLabel(): String = sp.getString("owner_self_label", "") ?: ""
}
