package com.calvovik.app.store

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.calvovik.app.fcm.FcmTopics
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

object Prefs {
    private const val ALIAS_BASE = 1000000
    private const val DEFAULT_HOST = "gateway.example"
    private const val FILE = "dialer_secure"
    const val FP_SEED = "fp_seed"
    private const val JOURNAL_MAX = 500
    const val PENDING_KEY_MOVES = "restore_pending_moves"
    const val RESTORE_KEYS_FAILED = "restore_keys_failed"
    const val DEFAULT_BLE_TTL_SEC = 86400L // 24h
    private lateinit var sp: SharedPreferences
    private lateinit var plainSp: SharedPreferences

    @Volatile
    private var guestTplCache: HashMap<String, GuestTemplate>? = null

    // Pref key prefix/suffix pairs that embed a key reference.
    private val KEY_REF_PATTERNS: List<Pair<String, String>> = listOf(
        "key_" to "", "owner_guest_label_" to "", "welcome_k" to "", "e2ee_guest_" to "",
        "ble_guest_did_" to "", "stream_allow_" to "_", "ble_share_" to "_",
        "ble_ttl_" to "_", "callreact_k" to "_n", "serveincall_k" to "_n",
        "urlmode_k" to "_n", "key_org_" to "", "org_pub_" to "",
        "press_pub_" to "", "paused_prev_" to "")

    private val bleTouchedAt = ConcurrentHashMap<String, Long>()

    private fun initOpen(ctx: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedSharedPreferences.create(
            ctx, FILE, masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    private var backupDir: java.io.File? = null

    @Synchronized
    fun init(ctx: Context) {
        // Plain (unencrypted) store holding the key-tag sets.
        if (!::plainSp.isInitialized) plainSp = ctx.getSharedPreferences("gateon_plain", Context.MODE_PRIVATE)
        // Secure store already opened.
        if (::sp.isInitialized) return
        // Returns with plainSp set but sp and backupDir unset.
        if (ctx.applicationContext == null) return
        backupDir = ctx.filesDir
        // Drop any key-tag set holding an entry that isn't a 64-char lowercase hex tag.
        for (k in listOf("own_keys", "rejected_keys", "processed_keys")) {
            val v = plainSp.getStringSet(k, null)
            // An empty set or a set of only valid tags is kept. A single bad entry drops the whole
            // set.
            if (v != null && v.isNotEmpty() && v.any { !it.matches(Regex("^[0-9a-f]{64}$")) }) {
                plainSp.edit().remove(k).commit()
            }
        }
        // Try opening the secure store up to four times with a growing delay.
        var openedSp: SharedPreferences? = null
        var lastErr: Throwable? = null
        for (attempt in 1..4) {
            try { openedSp = initOpen(ctx); break }
            catch (t: Throwable) {
                lastErr = t
                // Waits 150, 300, 450, then 600 ms. The sleep also runs after the last failed
                // attempt, so the worst case adds 1.5 s before the throw.
                try { Thread.sleep(150L * attempt) } catch (_: InterruptedException) {}
            }
        }
        openedSp?.let {
            sp = it
            migrate()
            // Rebuild the own-key tag set from the stored keys when it is missing.
            if (plainSp.getStringSet("own_keys", null).isNullOrEmpty()) {
                // Values under 32 chars or not strings are skipped. This rebuild only runs when
                // the set is missing or empty.
                val tags = sp.all.filterKeys { it.startsWith("key_") }
                    .values.mapNotNull { it as? String }
                    .filter { it.length >= 32 }
                    .map { keyTag(it) }.toSet()
                if (tags.isNotEmpty()) plainSp.edit().putStringSet("own_keys", tags).commit()
            }
            // Mirror the device credentials to the backup files.
            val existingDid = sp.getString("device_id", null)
            if (!existingDid.isNullOrBlank()) writeBackup("device_id", existingDid)
            val existingSec = sp.getString("device_secret", null)
            if (!existingSec.isNullOrBlank()) writeBackup("device_secret", existingSec)
            return
        }
        // All attempts failed: record why in the plain store and rethrow.
        val msg = "${lastErr?.javaClass?.simpleName}: ${lastErr?.message}".take(300)
        android.util.Log.e("Prefs", "secure prefs unreadable after retries: $msg")
        // The reason is committed to the plain store before the rethrow, so it is still there on
        // the next launch.
        plainSp.edit()
            .putLong("secure_prefs_reset_at", System.currentTimeMillis())
            .putString("secure_prefs_reset_why", msg)
            .commit()
        // sp stays uninitialized here, so the next init call retries the open.
        throw lastErr ?: IllegalStateException("secure prefs unreadable")
    }

    fun removeOwnKey(key: String) {
        if (!::plainSp.isInitialized) return
        // A missing set counts as empty. The set is copied because the one the store returns must
        // not be changed in place.
        val s = plainSp.getStringSet("own_keys", null)?.toMutableSet() ?: mutableSetOf()
        s.remove(keyTag(key)); plainSp.edit().putStringSet("own_keys", s).commit()
        markKeyProcessed(key)
    }

    // Pref key prefixes that hold per-guest data for the given local id.
    fun guestKeyPrefixes(localId: Int): List<String> = listOf(
        "e2ee_in_guest_" + localId, "e2ee_in_welcome_" + localId,
        "streams_in_" + localId,
        "e2ee_in_obj_" + localId + "_",
        "e2ee_in_objp_" + localId + "_",
        "e2ee_in_tpl_" + localId + "_", "e2ee_in_tplo_" + localId + "_",
        "snap_in_" + localId + "_",
        "wh_toggle_in_" + localId + "_",
        "incoming_ble_" + localId, "incoming_sock_" + localId,
        "blocked_wifi_g_" + localId, "share_grp_" + localId,
        "dlg_pub_" + localId, "dlg_priv_" + localId, "dlg_depth_" + localId,
        "guest_paused_" + localId)

    fun wipeAfterEviction() {
        // Unsubscribing runs first because it needs the guest keys that the clear removes.
        // Failures are ignored so the wipe always goes on.
        runCatching { getGuestKeys().forEach { FcmTopics.unsubscribe(it.key) } }
        val host = sp.getString("server_host", null)
        // server_host is read before the clear and written back in a second commit, so the wipe
        // keeps the host.
        sp.edit().clear().commit()
        sp.edit().also { if (host != null) it.putString("server_host", host) }.commit()
        // Delete the on-disk backup files.
        runCatching {
            // If init never set backupDir, no backup file is deleted.
            backupDir?.listFiles { f -> f.name.startsWith("backup_") }?.forEach { it.delete() }
        }
        // Also clear the plain key-tag sets.
        if (::plainSp.isInitialized) plainSp.edit()
            .remove("own_keys").remove("rejected_keys").remove("processed_keys").commit()
    }

    fun snapshot(): Map<String, Any?> = HashMap(sp.all)

    fun restoreSnapshot(entries: Map<String, Any?>) {
        // Keep this install's fingerprint seed.
        val existingSeed = fpSeed()
        // The editor applies clear() before any put on commit, regardless of call order, so the
        // kept seed survives the clear.
        val ed = sp.edit().clear().putString(FP_SEED, existingSeed)
        for ((k, v) in entries) {
            // The seed and the fingerprint are never taken from the snapshot.
            if (k == FP_SEED || k == "device_fp") continue
            when (v) {
                is String -> ed.putString(k, v)
                is Boolean -> ed.putBoolean(k, v)
                is Int -> ed.putInt(k, v)
                is Long -> ed.putLong(k, v)
                is Float -> ed.putFloat(k, v)
                is Set<*> -> ed.putStringSet(k, v.map { it.toString() }.toSet())
                else -> {}
            }
        }
        ed.commit()
        // Drop the old backup files and back up the restored credentials.
        backupDir?.let { dir ->
            dir.listFiles { f -> f.name.startsWith("backup_") }?.forEach { it.delete() }
        }
        (entries["device_id"] as? String)?.let { writeBackup("device_id", it) }
        (entries["device_secret"] as? String)?.let { writeBackup("device_secret", it) }
    }

    // Hex SHA-256 of the key with a fixed prefix.
    private fun keyTag(key: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("calvovik-keytag|$key".toByteArray())
            .joinToString("") { "%02x".format(it) }

}
