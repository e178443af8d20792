/*
 * Keeps the app's local state in two SharedPreferences stores and in backup_<name>.txt files under
 * filesDir. init must run first. It opens the plain store, opens the encrypted store with retries,
 * runs one-time migrations, and copies the device credentials into the backup files. Most data is
 * stored as JSON strings or string sets under prefixed keys. Per-key settings are scoped through
 * kref, which turns (host, keyId) into "keyId@host"; moveKeyRef, copyKeySettings and rekeyObject
 * rewrite those keys when ids change. Owner accounts, guest keys, BLE objects and host numbers are
 * written to both the secure store and a backup file, and are read back from the file when the
 * pref is missing. Read-modify-write methods that must not interleave are @Synchronized on this
 * object.
 */
package com.calvovik.app.store

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.calvovik.app.ble.BleCrypto
import com.calvovik.app.data.ActionState
import com.calvovik.app.data.AppState
import com.calvovik.app.data.BleObject
import com.calvovik.app.data.GuestBleObject
import com.calvovik.app.data.GuestNumberInfo
import com.calvovik.app.data.GuestState
import com.calvovik.app.data.HostNumberInfo
import com.calvovik.app.data.JournalEntry
import com.calvovik.app.data.ObjAccess
import com.calvovik.app.data.PromoData
import com.calvovik.app.fcm.FcmTopics
import com.calvovik.app.host.HostService
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.max
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lightweight local prefs.
 *
 * Two stores: the own/rejected key tags, crash-upload record and retry times live in plainSp;
 * everything else lives in sp.
 *
 * Methods on plainSp fall back to defaults or no-ops until it is set. Methods on sp do not check,
 * so calling them before it is set throws.
 */
object Prefs {
    /**
     * Lowest local id that localIdFor mints when a server id is already taken as a local id, so
     * minted ids sit apart from plain server ids.
     */
    private const val ALIAS_BASE = 1000000
    private const val DEFAULT_HOST = "gateway.example"
    private const val FILE = "dialer_secure"
    /**
     * Pref name of the per-install HMAC seed. restoreSnapshot keeps the current value of this pref
     * and ignores the one in the snapshot.
     */
    const val FP_SEED = "fp_seed"
    /**
     * Upper bound on stored journal entries. saveJournalEntries keeps only the newest JOURNAL_MAX
     * entries and drops older ones on each save.
     */
    private const val JOURNAL_MAX = 500
    const val PENDING_KEY_MOVES = "restore_pending_moves"
    const val RESTORE_KEYS_FAILED = "restore_keys_failed"
    /**
     * Fallback token lifetime, in seconds, returned by getBleTokenTtl when no per-key value has
     * been stored.
     */
    const val DEFAULT_BLE_TTL_SEC = 86400L // 24h
    /**
     * Encrypted store. It is assigned in init only after initOpen succeeds, so every method that
     * reads it directly depends on init having returned normally.
     */
    private lateinit var sp: SharedPreferences
    /**
     * Unencrypted store. It is assigned at the start of init before anything else, so the guarded
     * plainSp methods work even when opening the secure store later fails.
     */
    private lateinit var plainSp: SharedPreferences

    // Pref key prefix/suffix pairs that embed a key reference.
    private val KEY_REF_PATTERNS: List<Pair<String, String>> = listOf(
        "key_" to "", "owner_guest_label_" to "", "welcome_k" to "", "e2ee_guest_" to "",
        "ble_guest_did_" to "", "stream_allow_" to "_", "ble_share_" to "_",
        "ble_ttl_" to "_", "callreact_k" to "_n", "serveincall_k" to "_n",
        "urlmode_k" to "_n", "key_org_" to "", "org_pub_" to "",
        "press_pub_" to "", "paused_prev_" to "")

    /**
     * Builds an AES256-GCM master key through MasterKey and opens the encrypted file FILE. Pref
     * names use AES256_SIV and values use AES256_GCM. Any failure is thrown to init, which
     * retries.
     */
    private fun initOpen(ctx: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedSharedPreferences.create(
            ctx, FILE, masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    // Carpeta de las copias de respaldo en texto (backup_<nombre>.txt).
    private var backupDir: java.io.File? = null

    /**
     * Synchronized so two callers cannot both find the lateinit fields unset and open or migrate
     * the store twice. Calling it again after success returns early, having only ensured plainSp.
     */
    @Synchronized
    fun init(ctx: Context) {
        // Plain (unencrypted) store holding the key-tag sets.
        if (!::plainSp.isInitialized) plainSp = ctx.getSharedPreferences("gateon_plain", Context.MODE_PRIVATE)
        // Secure store already opened.
        if (::sp.isInitialized) return
        // Returns before the secure store is opened; sp stays unset, so sp-based methods throw
        // until a later init call succeeds.
        if (ctx.applicationContext == null) return
        // Backup reads and writes resolve backup_<name>.txt against this directory. It is set here
        // and by initBackupDir.
        backupDir = ctx.filesDir
        // Drop any key-tag set holding an entry that isn't a 64-char lowercase hex tag.
        for (k in listOf("own_keys", "rejected_keys", "processed_keys")) {
            val v = plainSp.getStringSet(k, null)
            // One malformed entry drops the whole set, not just that entry. The own_keys set is
            // rebuilt from stored keys further down when it ends up missing.
            if (v != null && v.isNotEmpty() && v.any { !it.matches(Regex("^[0-9a-f]{64}$")) }) {
                // commit, not apply, so the cleaned sets are on disk before the secure store is
                // touched.
                plainSp.edit().remove(k).commit()
            }
        }
        // Try opening the secure store up to four times with a growing delay.
        var openedSp: SharedPreferences? = null
        var lastErr: Throwable? = null
        // Each failure sleeps 150 ms times the attempt number: 150, 300, 450 and 600 ms. Four
        // failures therefore add about 1.5 s before the error is rethrown.
        for (attempt in 1..4) {
            // break leaves the loop on the first success, so openedSp being non-null later means
            // the store opened.
            try { openedSp = initOpen(ctx); break }
            catch (t: Throwable) {
                lastErr = t
                try { Thread.sleep(150L * attempt) } catch (_: InterruptedException) {}
            }
        }
        // Success path: sp is assigned before migrate, because migrate and everything after it
        // read and write sp.
        openedSp?.let {
            sp = it
            // migrate runs on every successful init. Each of its steps checks existing state
            // first, so repeated runs do not repeat work.
            migrate()
            // Rebuild the own-key tag set from the stored keys when it is missing.
            if (plainSp.getStringSet("own_keys", null).isNullOrEmpty()) {
                // Only key_* values of at least 32 characters are treated as keys; genUserKey
                // yields exactly 32. Each is reduced to its keyTag hash, so plainSp never holds
                // the raw key.
                val tags = sp.all.filterKeys { it.startsWith("key_") }
                    .values.mapNotNull { it as? String }
                    .filter { it.length >= 32 }
                    .map { keyTag(it) }.toSet()
                // Written only when at least one key was found, so an install with no keys keeps
                // no own_keys entry.
                if (tags.isNotEmpty()) plainSp.edit().putStringSet("own_keys", tags).commit()
            }
            // Mirror the device credentials to the backup files.
            val existingDid = sp.getString("device_id", null)
            // Copies the credentials into backup_device_id.txt / backup_device_secret.txt so
            // readBackup can find them if the encrypted prefs are lost later.
            if (!existingDid.isNullOrBlank()) writeBackup("device_id", existingDid)
            val existingSec = sp.getString("device_secret", null)
            if (!existingSec.isNullOrBlank()) writeBackup("device_secret", existingSec)
            return
        }
        // All attempts failed: record why in the plain store and rethrow.
        val msg = "${lastErr?.javaClass?.simpleName}: ${lastErr?.message}".take(300)
        // Logs only the exception class name and message, cut to 300 characters, not the store
        // contents.
        android.util.Log.e("Prefs", "secure prefs unreadable after retries: $msg")
        // Saved in the plain store because the secure one could not be opened; securePrefsReset
        // reads these two values back and clearSecurePrefsReset removes them.
        plainSp.edit()
            .putLong("secure_prefs_reset_at", System.currentTimeMillis())
            .putString("secure_prefs_reset_why", msg)
            .commit()
        // If no attempt recorded an error, an IllegalStateException is thrown instead, so init
        // never returns normally without sp set.
        throw lastErr ?: IllegalStateException("secure prefs unreadable")
    }

    /**
     * Removing a key from the own set also records it as processed, so isKeyProcessed keeps
     * reporting it after it is no longer own.
     */
    fun removeOwnKey(key: String) {
        if (!::plainSp.isInitialized) return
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

    /**
     * Unsubscribes every guest key from its FCM topic, then clears the secure store except for
     * server_host. It deletes all backup_* files and drops the three key-tag sets from the plain
     * store. Calling it before init throws on sp.
     */
    fun wipeAfterEviction() {
        // runCatching keeps a failing unsubscribe or guest-key read from stopping the wipe.
        runCatching { getGuestKeys().forEach { FcmTopics.unsubscribe(it.key) } }
        val host = sp.getString("server_host", null)
        // clear and the re-insert of server_host are two separate commits. Between them the store
        // is briefly empty.
        sp.edit().clear().commit()
        sp.edit().also { if (host != null) it.putString("server_host", host) }.commit()
        // Delete the on-disk backup files.
        runCatching {
            // Only files whose name starts with "backup_" are deleted; other files in filesDir are
            // kept.
            backupDir?.listFiles { f -> f.name.startsWith("backup_") }?.forEach { it.delete() }
        }
        // Also clear the plain key-tag sets.
        if (::plainSp.isInitialized) plainSp.edit()
            .remove("own_keys").remove("rejected_keys").remove("processed_keys").commit()
    }

    /**
     * HashMap copy of sp.all, so later edits to the store do not change the returned map.
     */
    fun snapshot(): Map<String, Any?> = HashMap(sp.all)

    /**
     * Replaces the whole secure store with the given entries in one commit, keeping this install's
     * FP_SEED and dropping any device_fp. The backup files are then rebuilt from the restored
     * device id and secret.
     */
    fun restoreSnapshot(entries: Map<String, Any?>) {
        // Keep this install's fingerprint seed.
        val existingSeed = fpSeed()
        // fpSeed() creates the seed if none exists yet, so the restored store always carries one.
        // clear() means keys absent from the snapshot are gone afterwards.
        val ed = sp.edit().clear().putString(FP_SEED, existingSeed)
        for ((k, v) in entries) {
            // The seed and the fingerprint are never taken from the snapshot.
            if (k == FP_SEED || k == "device_fp") continue
            // Only the value types SharedPreferences can hold are written. Anything else is
            // skipped. Set elements are converted with toString.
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
        // Synchronous commit so the restored values are on disk before the backup files are
        // rewritten below.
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

    /**
     * Marker put in front of an alias value ("host|serverId") to park it. retireAliasesOf adds it,
     * unretireAliasesOf removes it, and dropRetiredAliases deletes marked entries.
     */
    private const val RETIRED_PREFIX = "#old|"

    /**
     * Runs right after the secure store opens, before any caller can read it. It turns old
     * "mode"/"user_key" data into a guest key, deletes obsolete keys, builds all_action_order and
     * fixes its ordering once.
     */
    private fun migrate() {
        // Rule: If the old mode is 'guest', its stored key becomes the first guest key
        val v1Mode = sp.getString("mode", null)
        val v1ApiKey = sp.getString("user_key", null)
        if (v1Mode == "guest" && !v1ApiKey.isNullOrBlank()) {
            // addGuestKey stores the key with an empty label and the default host, and is skipped
            // if any guest key already exists.
            if (guestKeys.isEmpty()) {
                addGuestKey(v1ApiKey, "")
            }
        }
        
        // Remove keys named mode and user_key after reading them
        if (v1Mode != null) sp.edit().remove("mode").apply()
        // user_key is removed only when it was non-blank. A blank value stays until some other
        // code removes it.
        if (!v1ApiKey.isNullOrBlank()) sp.edit().remove("user_key").apply()
        
        // Remove obsolete keys completely
        val geosKeys = listOf("geos", "geos_v2", "wifi_triggers", "time_rules", "automation")
        // Each obsolete key is removed in its own apply. Keys not present are left alone.
        for (k in geosKeys) {
            if (sp.contains(k)) sp.edit().remove(k).apply()
        }
        
        // If no all_action_order key exists, initialize it by merging existing object_order and guest_action_order arrays
        if (!sp.contains("all_action_order")) {
            // Host entries get an "h" prefix. For example, object_order "3, 5" plus
            // guest_action_order "g1n2" becomes "h3,h5,g1n2". Non-numeric object ids are dropped.
            val oStr = sp.getString("object_order", null)
            val hOrder = oStr?.split(",")?.mapNotNull { it.trim().toIntOrNull() }?.map { "h$it" } ?: emptyList()
            
            val gStr = sp.getString("guest_action_order", null)
            val gOrder = gStr?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
            
            // distinct keeps the first occurrence, so host entries come before guest entries.
            // Nothing is written when both sources are empty.
            val merged = (hOrder + gOrder).distinct()
            if (merged.isNotEmpty()) {
                sp.edit().putString("all_action_order", merged.joinToString(",")).apply()
            }
        }
        
        // Rectification: One-time migration to reorder all_action_order.
        // Ensures device objects ("h") come first, followed by guest actions ("g").
        if (!sp.getBoolean("action_order_rectified_v1", false)) {
            val currentStr = sp.getString("all_action_order", null)
            val currentList = currentStr?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
            
            // needsSwap is set only when an "h" entry appears after a "g" entry. For example,
            // "g1n2,h3" needs a swap, while "h3,g1n2" does not.
            var needsSwap = false
            var seenGuest = false
            for (id in currentList) {
                if (id.startsWith("g")) {
                    seenGuest = true
                } else if (id.startsWith("h") && seenGuest) {
                    needsSwap = true
                    break
                }
            }
            
            if (needsSwap) {
                val hList = currentList.filter { it.startsWith("h") }
                val gList = currentList.filter { it.startsWith("g") }
                // Host entries are placed before guest entries while keeping their relative order.
                // Entries starting with neither "h" nor "g" are not carried into the new list.
                val newList = hList + gList
                sp.edit()
                    .putString("all_action_order", newList.joinToString(","))
                    .putBoolean("action_order_rectified_v1", true)
                    .apply()
            } else {
                // The flag is set in both branches, so the check runs at most once per store even
                // when no reorder was needed.
                sp.edit().putBoolean("action_order_rectified_v1", true).apply()
            }
        }
    }

    /**
     * Sets only the backup directory, so readBackup and writeBackup work before or without init.
     */
    fun initBackupDir(ctx: Context) {
        backupDir = ctx.filesDir
    }

    /**
     * Reads the owner-account JSON array from the secure store, or from backup_owner_accounts.txt
     * when the pref is missing, or an empty array. Any parse error gives an empty list.
     */
    fun ownerAccounts(): List<OwnerAccount> {
        val raw = sp.getString("owner_accounts", null) ?: readBackup("owner_accounts") ?: "[]"
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.getJSONObject(i)
                // Entries missing a non-blank host, id or secret are skipped. A blank email
                // becomes null.
                val host = o.optString("host").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val id = o.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val secret = o.optString("secret").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                OwnerAccount(host, id, secret, o.optString("email").takeIf { it.isNotBlank() })
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * At most one account per host is expected. If several exist, the first one in the list wins.
     */
    fun ownerAccount(host: String): OwnerAccount? = ownerAccounts().firstOrNull { it.host == host }

    /**
     * Replaces the entry for host and keeps the email it had before. The updated entry moves to
     * the end of the list.
     */
    fun saveOwnerAccount(host: String, id: String, secret: String) {
        val cur = ownerAccount(host)
        writeOwnerAccounts(
            ownerAccounts().filter { it.host != host } +
                OwnerAccount(host, id, secret, cur?.email),
        )
    }

    /**
     * Does nothing when host has no account, so an email can only be attached after
     * saveOwnerAccount.
     */
    fun setAccount(host: String, email: String?) {
        val cur = ownerAccount(host) ?: return
        writeOwnerAccounts(ownerAccounts().filter { it.host != host } + cur.copy(email = email))
    }

    /**
     * Writes the list even if host had no entry, which also rewrites the backup file.
     */
    fun removeOwnerAccount(host: String) {
        writeOwnerAccounts(ownerAccounts().filter { it.host != host })
    }

    /**
     * commit, then the same JSON goes to backup_owner_accounts.txt. ownerAccounts reads that file
     * when the pref is absent.
     */
    private fun writeOwnerAccounts(list: List<OwnerAccount>) {
        val arr = JSONArray()
        list.forEach { a ->
            arr.put(JSONObject().put("host", a.host).put("id", a.deviceId).put("secret", a.deviceSecret)
                .apply { a.email?.let { put("email", it) } })
        }
        val serializedArr = arr.toString()
        sp.edit().putString("owner_accounts", serializedArr).commit()
        writeBackup("owner_accounts", serializedArr)
    }

    /**
     * The getter reads the owner account of the current serverHost, not the device_id pref. The
     * setter writes device_id and its backup, and updates the account only when the host already
     * has a secret.
     */
    var deviceId: String?
        get() = ownerAccount(serverHost)?.deviceId
        set(v) {
            // The secret is read before device_id changes, so it is the existing account's secret,
            // if any.
            val secretPart = ownerAccount(serverHost)?.deviceSecret
            sp.edit().putString("device_id", v).apply()
            v?.let {
                writeBackup("device_id", it)
                // Example: on a fresh host, setting deviceId = "d1" finds no secret, so no account
                // exists and the getter still returns null. Setting deviceSecret next creates the
                // account from "d1".
                secretPart?.let { sec -> saveOwnerAccount(serverHost, it, sec) }
            }
        }

    /**
     * The getter reads the account's secret. The setter writes device_secret and its backup, and
     * creates or updates the account using device_id from the store or its backup file.
     */
    var deviceSecret: String?
        get() = ownerAccount(serverHost)?.deviceSecret
        set(v) {
            // device_id is read before device_secret is written. apply updates the in-memory map
            // immediately, so a deviceId set just before is visible here.
            val id = sp.getString("device_id", null) ?: readBackup("device_id")
            sp.edit().putString("device_secret", v).apply()
            v?.let {
                writeBackup("device_secret", it)
                id?.let { pid -> saveOwnerAccount(serverHost, pid, it) }
            }
        }

    // Map of local id -> "host|serverId"
    private fun aliasMap(): org.json.JSONObject =
        try { org.json.JSONObject(sp.getString("obj_alias", "{}") ?: "{}") } catch (_: Exception) { org.json.JSONObject() }
    /**
     * The alias map is written to the store and to backup_obj_alias.txt. aliasMap itself reads
     * only the store.
     */
    private fun saveAliasMap(m: org.json.JSONObject) {
        val raw = m.toString()
        sp.edit().putString("obj_alias", raw).commit()
        writeBackup("obj_alias", raw)
    }

    /**
     * The LOCAL id for an object on `host` whose id there is [serverId].
     * Stable for (host, serverId); two hosts' colliding ids get distinct locals.
     */
    @Synchronized
    fun localIdFor(host: String, serverId: Int): Int {
        val m = aliasMap()
        val want = "$host|$serverId"
        var maxLocal = 0
        // True when any existing local id equals serverId as a number. In that case serverId
        // cannot be reused as the local id unless the loop below finds this exact (host, serverId)
        // already mapped.
        val localClashes = m.keys().asSequence().any { it.toIntOrNull() == serverId }
        val keyIter = m.keys()
        while (keyIter.hasNext()) {
            val k = keyIter.next()
            val n = k.toIntOrNull() ?: continue
            if (n > maxLocal) maxLocal = n
            // An existing mapping wins, which keeps localIdFor stable for repeated calls with the
            // same host and server id.
            if (m.optString(k) == want) return n
        }
        // Local id == server id only when safe; otherwise mint the next id up.
        val local = if (localClashes) maxOf(ALIAS_BASE, maxLocal + 1) else serverId
        // Example: with an empty map, ("a", 5) gets local 5. Then ("b", 5) clashes and gets
        // max(1000000, 6) = 1000000. Then ("c", 5) gets 1000001.
        m.put(local.toString(), want)
        saveAliasMap(m)
        return local
    }

    /**
     * Point an existing local id at a different (host, serverId). The local id itself is kept;
     * only its mapping changes.
     */
    @Synchronized
    fun rebindObject(localId: Int, host: String, serverId: Int) {
        // Overwrites any value for localId, including a retired one, and does not check whether
        // another local id already maps to the same (host, serverId).
        val m = aliasMap()
        m.put(localId.toString(), "$host|$serverId")
        saveAliasMap(m)
    }

    /**
     * Splits the alias at the last '|'. For example, "a.example|42" gives ("a.example", 42). A
     * missing value, no '|', '|' at position 0, or a non-numeric tail gives null.
     */
    fun serverRefOf(localId: Int): Pair<String, Int>? {
        val s = aliasMap().optString(localId.toString()).takeIf { it.isNotBlank() } ?: return null
        // Because the split is at the last '|', a retired value "#old|a|5" parses to ("#old|a",
        // 5). The host part then still carries the marker.
        val sep = s.lastIndexOf('|')
        if (sep <= 0) return null
        val sid = s.substring(sep + 1).toIntOrNull() ?: return null
        return s.substring(0, sep) to sid
    }

    /** Server-side id for a local one (unmapped objects use their local id). */
    fun serverIdOf(localId: Int): Int = serverRefOf(localId)?.second ?: localId

    /**
     * Park every alias of [host] under a retired marker instead of deleting it, so the binding of
     * a local id to its (host, serverId) can be restored later. Entries for OTHER hosts are left alone.
     */
    @Synchronized
    fun retireAliasesOf(host: String) {
        // Example: for host "a", {"5":"a|5","9":"b|9"} becomes {"5":"#old|a|5","9":"b|9"}. The
        // local id 5 keeps counting as taken in localIdFor.
        val m = aliasMap()
        for (k in m.keys().asSequence().toList()) {
            val v = m.optString(k)
            // Matching on "$host|" keeps a host such as "a" from also catching "ab|...". Values
            // already retired start with the marker, so they are not retired twice.
            if (v.startsWith("$host|")) m.put(k, RETIRED_PREFIX + v)
        }
        saveAliasMap(m)
    }

    /**
     * Re-bind retired aliases for [host]. Aliases whose local id is in [moved] stay retired.
     */
    @Synchronized
    fun unretireAliasesOf(host: String, moved: Set<Int>) {
        // Example: for {"5":"#old|a|5","7":"#old|a|7"} with moved = {7}, local 5 goes back to
        // "a|5" and local 7 stays parked.
        val m = aliasMap()
        for (k in m.keys().asSequence().toList()) {
            val v = m.optString(k)
            // Only values retired for this exact host are looked at. Live aliases and other hosts'
            // retired aliases are untouched.
            if (!v.startsWith(RETIRED_PREFIX + "$host|")) continue
            val local = k.toIntOrNull() ?: continue
            if (local !in moved) m.put(k, v.removePrefix(RETIRED_PREFIX))
        }
        saveAliasMap(m)
    }

    /** Drop retired aliases for good. */
    @Synchronized
    fun dropRetiredAliases() {
        // Builds a new object containing only live values and saves it, so every retired alias for
        // every host is removed at once.
        val m = aliasMap()
        val kept = org.json.JSONObject()
        val keyIter = m.keys()
        while (keyIter.hasNext()) {
            val k = keyIter.next()
            val v = m.optString(k)
            if (!v.startsWith(RETIRED_PREFIX)) kept.put(k, v)
        }
        saveAliasMap(kept)
    }

    // Olvida los sockets cuyo alias apunta a este host (valor "host|…"): borra sus
    // objetos BLE y sus owner-secret. Devuelve los ids de los objetos BLE borrados.
    fun forgetOwnerSecretsOf(host: String): List<Int> {
        // Collects local ids whose live alias points at host. Retired aliases start with the
        // marker and do not match.
        val m = aliasMap()
        val mine = m.keys().asSequence()
            .filter { m.optString(it).startsWith("$host|") }
            .mapNotNull { it.toIntOrNull() }
            .toSet()
        // BLE object ids are compared with these alias local ids. Only objects whose id appears in
        // the set are removed, along with their template and auto-fire time.
        val dropped = bleObjects.filter { it.id in mine }.map { it.id }
        for (id in dropped) removeBleObject(id)
        // The owner-secret prefs are removed for every matched local id, whether or not a BLE
        // object existed for it.
        for (id in mine) removeSocketOwnerSecret(id)
        return dropped
    }

    @Synchronized
    fun dropAliasesOf(host: String) {
        // Unlike retireAliasesOf, this deletes the host's live aliases outright. Retired ones,
        // which start with the marker, are kept.
        val m = aliasMap()
        val kept = JSONObject()
        for (k in m.keys()) {
            val v = m.optString(k)
            if (!v.startsWith("$host|")) kept.put(k, v)
        }
        saveAliasMap(kept)
    }

    /**
     * Returns (deviceId, deviceSecret) from the host's owner account, or null when the host has no
     * account.
     */
    fun credsFor(host: String): Pair<String, String>? =
        ownerAccount(host)?.let { it.deviceId to it.deviceSecret }

    // Formato: [{"s": ssid, "b": bssid?}]; cualquier error da lista vacía.
    private fun parseNets(json: String?): List<BlockedNet> = try {
        // Entries without a non-blank "s" are dropped. A blank "b" becomes a null bssid. Malformed
        // JSON gives an empty list.
        val arr = JSONArray(json ?: "[]")
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.getJSONObject(i)
            o.optString("s").takeIf { it.isNotBlank() }?.let { s ->
                BlockedNet(s, o.optString("b").takeIf { it.isNotBlank() })
            }
        }
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * "b" is written only when a bssid is set, which parseNets reads back as null.
     */
    private fun netsToJson(list: List<BlockedNet>): String {
        val arr = JSONArray()
        for (n in list) {
            val o = JSONObject().put("s", n.ssid)
            n.bssid?.let { o.put("b", it) }
            arr.put(o)
        }
        return arr.toString()
    }

    /**
     * The device's own blocked networks. Guest keys keep theirs under blocked_wifi_g_<localKeyId>.
     */
    fun blockedNets(): List<BlockedNet> = parseNets(sp.getString("blocked_wifi", null))

    // Sustituye la entrada con el mismo SSID (sin distinguir mayúsculas).
    fun addBlockedNet(ssid: String, bssid: String?) {
        if (ssid.isBlank()) return
        // Example: adding ("Home", x) when "home" is stored replaces it. The new entry goes to the
        // end of the list.
        val list = blockedNets().filterNot { it.ssid.equals(ssid, ignoreCase = true) } + BlockedNet(ssid, bssid)
        sp.edit().putString("blocked_wifi", netsToJson(list)).commit()
    }

    /**
     * Removes every entry whose SSID matches case-insensitively and rewrites the list, even when
     * nothing matched.
     */
    fun removeBlockedNet(ssid: String) {
        sp.edit().putString("blocked_wifi", netsToJson(blockedNets().filterNot { it.ssid.equals(ssid, ignoreCase = true) })).commit()
    }

    /**
     * Returns the stored JSON exactly as saved, or "[]" when nothing is stored. Nothing is parsed.
     */
    fun getGuestBlockedNetsRaw(localKeyId: Int): String =
        sp.getString("blocked_wifi_g_$localKeyId", "[]") ?: "[]"

    /**
     * A null json is stored as "[]". Nothing is validated, so invalid JSON later reads as an empty
     * list through parseNets.
     */
    fun setGuestBlockedNets(localKeyId: Int, json: String?) {
        sp.edit().putString("blocked_wifi_g_$localKeyId", json ?: "[]").commit()
    }

    /**
     * Parsed view of a guest key's blocked networks, with the same skipping rules as parseNets.
     */
    fun guestBlockedNets(localKeyId: Int): List<BlockedNet> =
        parseNets(sp.getString("blocked_wifi_g_$localKeyId", null))

    // Propias + las de cada clave guest, sin repetir (SSID en minúsculas, BSSID).
    fun allBlockedNets(): List<BlockedNet> {
        // Own networks come first, then each guest key's networks in guest-key order.
        val all = blockedNets().toMutableList()
        for (g in guestKeys) all.addAll(guestBlockedNets(g.localId))
        // distinctBy keeps the first occurrence, so an own entry wins over a guest entry with the
        // same lowercase SSID and bssid. A null bssid counts as "".
        return all.distinctBy { it.ssid.lowercase() to (it.bssid ?: "") }
    }

    /** Registrada en este host concreto. */
    fun isHostRegisteredOn(host: String): Boolean = ownerAccount(host) != null

    /**
     * Same value as the serverHost property, for callers that use the function form.
     */
    fun getServerHost(): String = serverHost
    /**
     * Read from the plain store, so it works before the secure store opens. Before init, or when
     * blank, it is "keyserver.example".
     */
    @get:JvmName("serverHostValue") val serverHost: String get() = if (::plainSp.isInitialized) plainSp.getString("server_host", null)?.takeIf { it.isNotBlank() } ?: "keyserver.example" else "keyserver.example"
    fun setServerHost(v: String) {
        if (!::plainSp.isInitialized) return
        // The access code is taken from the raw input before sanitizing, because sanitizeHost
        // removes everything up to the last '@'.
        val cleanHost = sanitizeHost(v)
        val code = accessCodeOf(v)
        // A blank code leaves any stored code for this host as it is. setAccessCode also does
        // nothing while sp is unset.
        if (code.isNotBlank()) setAccessCode(cleanHost, code)
        // apply writes asynchronously, but the in-memory value serverHost reads is updated at
        // once.
        plainSp.edit().putString("server_host", cleanHost).apply()
    }

    fun sanitizeHost(v: String): String {
        val h = v.trim()
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('@')   // la clave/código nunca debe quedarse como host
            .trim()
            .lowercase()
        // Anything but letters, digits, dots, hyphens and an optional 1–5 digit port falls back to
        // "keyserver.example".
        return if (h.isBlank() || !Regex("^[a-z0-9.-]+(:[0-9]{1,5})?$").matches(h)) "keyserver.example" else h
    }

    // Código de acceso escrito delante del host: "codigo@host".
    fun accessCodeOf(v: String): String {
        // Removes the same URL parts as sanitizeHost but keeps the "code@" part.
        val input = v.trim()
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
        if (!input.contains('@')) return ""
        // substringBeforeLast means that in "a@b@host" the candidate is "a@b". The regex then
        // rejects it because '@' is not allowed.
        val candidate = input.substringBeforeLast('@').trim()
        return if (Regex("^[A-Za-z0-9._:-]{1,128}$").matches(candidate)) candidate else ""
    }

    fun setAccessCode(host: String, code: String) {
        if (!::sp.isInitialized) return
        val key = "access_code_${sanitizeHost(host)}"
        if (code.isBlank()) sp.edit().remove(key).apply()
        else sp.edit().putString(key, code).apply()
    }

    /**
     * Returns "" both when sp is not yet open and when no code is stored.
     */
    fun accessCodeFor(host: String): String {
        if (!::sp.isInitialized) return ""
        return sp.getString("access_code_${sanitizeHost(host)}", "") ?: ""
    }

    private fun readBackup(name: String): String? = try {
        // Reads backup_<name>.txt in backupDir. The content is trimmed, and a blank file counts as
        // missing.
        val f = File(backupDir, "backup_$name.txt")
        // Read errors also return null, so callers fall through to their own defaults.
        if (f.exists()) f.readText().trim().takeIf { it.isNotBlank() } else null
    } catch (e: Exception) {
        null
    }

    private fun writeBackup(name: String, value: String) {
        try {
            // writeText replaces the whole file. Any I/O error is swallowed, so a failed backup
            // never fails the caller.
            File(backupDir, "backup_$name.txt").writeText(value)
        } catch (e: Exception) {
        }
    }

    /**
     * Both values come from the owner account for the current serverHost. Registering on one host
     * does not count for another.
     */
    fun isHostRegistered(): Boolean = !deviceId.isNullOrBlank() && !deviceSecret.isNullOrBlank()
    @get:JvmName("hostRegisteredValue") val isHostRegistered: Boolean get() = isHostRegistered()

    // Marca de reinicio de secure_prefs guardada en plain: (momento, motivo); 0L = sin incidencia.
    fun securePrefsReset(): Pair<Long, String>? {
        // 0L means init never recorded a failure. The reason defaults to "?" when only the time
        // was stored.
        val at = plainSp.getLong("secure_prefs_reset_at", 0L)
        return if (at > 0L) at to (plainSp.getString("secure_prefs_reset_why", null) ?: "?") else null
    }

    /**
     * Clears both fields together, so securePrefsReset returns null until the next failed init.
     */
    fun clearSecurePrefsReset() {
        plainSp.edit().remove("secure_prefs_reset_at").remove("secure_prefs_reset_why").apply()
    }

    /**
     * The property setter forwards to setCrashConsent. The explicit JVM name keeps it from
     * clashing with that function's signature.
     */
    @set:JvmName("crashConsentSet") var crashConsent: Boolean get() = plainSp.getBoolean("crash_consent", false); set(v) = setCrashConsent(v)
    fun setCrashConsent(v: Boolean) { plainSp.edit().putBoolean("crash_consent", v).apply() }
    @set:JvmName("crashConsentAskedSet") var crashConsentAsked: Boolean get() = plainSp.getBoolean("crash_consent_asked", false); set(v) = setCrashConsentAsked(v)
    fun setCrashConsentAsked(v: Boolean) { plainSp.edit().putBoolean("crash_consent_asked", v).apply() }

    // ══════════════════ Modo desarrollador ════════════════
    // OFF por defecto.
    val devMode: Boolean get() = plainSp.getBoolean("dev_mode", false)
    /**
     * Kept in the plain store, so the developer flags can be read before init opens the secure
     * store.
     */
    fun setDevMode(v: Boolean) { plainSp.edit().putBoolean("dev_mode", v).apply() }
    val sendHostLogs: Boolean get() = plainSp.getBoolean("send_host_logs", false)
    fun setSendHostLogs(v: Boolean) { plainSp.edit().putBoolean("send_host_logs", v).apply() }

    /**
     * Stored in the secure store, so reading it before init throws.
     */
    val hasIssuedKeys: Boolean get() = sp.getBoolean("has_issued_keys", false)
    fun setHasIssuedKeys(v: Boolean) { sp.edit().putBoolean("has_issued_keys", v).apply() }

    /**
     * Stores the key under "key_<kref>" and records its hash in own_keys. isOwnKey is true
     * afterwards even though the plain store never sees the key.
     */
    fun saveKeyPlain(host: String, id: Int, key: String) {
        sp.edit().putString("key_" + kref(host, id), key).apply()
        addOwnKey(key)
    }

    /**
     * 24 random bytes in URL-safe Base64 without padding or line breaks give a 32-character key.
     * That is the minimum length init uses when rebuilding own_keys.
     */
    fun genUserKey(): String { val b = ByteArray(24); SecureRandom().nextBytes(b); return Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }

    /**
     * Malformed JSON reads as an empty queue, so the next write replaces the unreadable value.
     */
    private fun pendingHostKeysJson(): JSONArray {
        val raw = sp.getString("pending_host_keys", "[]") ?: "[]"
        return try { JSONArray(raw) } catch (e: Exception) { JSONArray() }
    }

    private fun savePendingHostKeysJson(arr: JSONArray) {
        sp.edit().putString("pending_host_keys", arr.toString()).apply()
    }

    // Organizaciones conocidas; sin host se asume el host activo, id <= 0 se ignora.
    fun getKnownOrgs(): List<AppState.KnownOrg> = knownOrgs
    /**
     * Entries with id ≤ 0 or no JSON object are skipped. A blank host is read as the current
     * serverHost, and blank logo and domain become null.
     */
    @get:JvmName("knownOrgsList") val knownOrgs: List<AppState.KnownOrg>
        get() {
            val raw = sp.getString("known_orgs", "[]") ?: "[]"
            val arr = try { JSONArray(raw) } catch (e: Exception) { JSONArray() }
            val out = mutableListOf<AppState.KnownOrg>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optInt("id")
                if (id <= 0) continue
                out += AppState.KnownOrg(
                    o.optString("host").ifBlank { serverHost },
                    id,
                    o.optString("name"),
                    o.optString("logo").takeIf { it.isNotBlank() },
                    o.optString("domain").takeIf { it.isNotBlank() },
                    o.optBoolean("verified", false),
                )
            }
            return out
        }

    // ── Organizations known to this device ─────────

    /** Remembers an org on this device, replacing any entry with the same id and host. */
    fun rememberOrg(host: String, id: Int, name: String, logo: String? = null, domain: String? = null, verified: Boolean = false) {
        // Nothing is stored for a non-positive id or a blank name.
        if (id <= 0 || name.isBlank()) return
        val knownOrgs = getKnownOrgs()
        // Keep the previously stored logo when none is given.
        val prevLogo = if (logo == null) knownOrgs.firstOrNull { it.id == id && it.host == host }?.logo else null
        // Replaces any row with the same (id, host). The new row goes to the end.
        val rows = knownOrgs.filterNot { it.id == id && it.host == host } +
            AppState.KnownOrg(host, id, name, logo ?: prevLogo, domain, verified)
        val arr = JSONArray()
        rows.forEach { o ->
            arr.put(JSONObject()
                .put("host", o.host).put("id", o.id).put("name", o.name)
                .put("logo", o.logo ?: "")
                .put("domain", o.domain ?: "").put("verified", o.verified))
        }
        // The list is rebuilt each time, with null logo and domain stored as "" and read back as
        // null.
        sp.edit().putString("known_orgs", arr.toString()).apply()
        // Pushes the saved list to AppState on the main thread. The write itself is async, but
        // getKnownOrgs reads the in-memory value, which already includes it.
        syncKnownOrgsToState()
    }

    /** Pending org invite code and org id. */
    fun setPendingOrg(code: String, orgId: Int) =
        sp.edit().putString("pending_org_code", code).putInt("pending_org_id", orgId)
            .remove("pending_org_prompted").apply()
    /**
     * The pending-org fields are set by setPendingOrg. Setting a new one also clears the prompted
     * flag.
     */
    fun getPendingOrgCode(): String? = sp.getString("pending_org_code", null)
    fun getPendingOrgId(): Int = sp.getInt("pending_org_id", 0)
    @get:JvmName("pendingOrgIdValue") val pendingOrgId: Int get() = getPendingOrgId()
    /**
     * Clears the code, id and prompted flag together, so getPendingOrgId returns 0 afterwards.
     */
    fun clearPendingOrg() =
        sp.edit().remove("pending_org_code").remove("pending_org_id").remove("pending_org_prompted").apply()

    /** Whether the user has already been prompted about the pending org. */
    fun pendingOrgPrompted(): Boolean = sp.getBoolean("pending_org_prompted", false)
    /**
     * Set once the user has seen the prompt. setPendingOrg and clearPendingOrg both reset it.
     */
    fun markPendingOrgPrompted() = sp.edit().putBoolean("pending_org_prompted", true).apply()

    /**
     * Removes the matching (id, host) row by rewriting the list. An unknown id still rewrites and
     * re-syncs.
     */
    fun forgetOrg(id: Int, host: String) {
        val arr = JSONArray()
        getKnownOrgs().filterNot { it.id == id && it.host == host }.forEach { o ->
            arr.put(JSONObject()
                .put("host", o.host).put("id", o.id).put("name", o.name)
                .put("logo", o.logo ?: "")
                .put("domain", o.domain ?: "").put("verified", o.verified))
        }
        sp.edit().putString("known_orgs", arr.toString()).apply()
        syncKnownOrgsToState()
    }

    /**
     * Keep [AppState.knownOrgs] in lockstep with the persisted list; the update
     * is posted to the main thread.
     */
    fun syncKnownOrgsToState() {
        // The list is read on the calling thread. Only the AppState mutation is posted, so
        // AppState.knownOrgs is touched from the main thread only.
        val fresh = getKnownOrgs()
        Handler(Looper.getMainLooper()).post {
            AppState.knownOrgs.clear()
            AppState.knownOrgs.addAll(fresh)
        }
    }

    // ── Offline host-key queue ──────────────────────────────────────────────
    // Each queued entry carries its encrypted blobs ([bundleCipher]/[kGuestB64]).
    // Noch nicht abgeschlossene Schlüsselübergabe an einen Host.
    data class PendingHostKey(
        val localId: Int,           // negative, from nextPendingHostKeyId()
        val userKey: String,
        val label: String,
        val numberIds: List<Int>,
        val forceWhenBusy: Boolean,
        val bundleCipher: String,
        val kGuestB64: String,
        val nativeOnly: Boolean = false,
        val orgCode: String = "",
        val orgId: Int = 0,
        val delegateDepth: Int = 0,
        val orgLabels: Map<Int, String> = emptyMap(),
        val bleIds: List<Int> = emptyList(),
        val access: Map<Int, ObjAccess> = emptyMap(),
        val host: String,
    )

    /** Decreasing negative ids, starting at -1, for queued entries. */
    @Synchronized
    fun nextPendingHostKeyId(): Int {
        val next = sp.getInt("pending_host_key_next", -1)
        sp.edit().putInt("pending_host_key_next", next - 1).apply()
        return next
    }

    @Synchronized
    fun addPendingHostKey(p: PendingHostKey) {
        // Any change to the queue marks the key backup stale.
        markBackupStale()
        val arr = pendingHostKeysJson()
        arr.put(JSONObject()
            .put("local_id", p.localId).put("user_key", p.userKey).put("label", p.label)
            .put("number_ids", JSONArray(p.numberIds))
            .put("force_when_busy", p.forceWhenBusy)
            .put("bundle_cipher", p.bundleCipher).put("k_guest", p.kGuestB64)
            .put("host", p.host)
            .put("native_only", p.nativeOnly).put("org_code", p.orgCode)
            .put("org_id", p.orgId).put("delegate_depth", p.delegateDepth)
            .put("ble_ids", JSONArray(p.bleIds))
            .put("access", JSONArray().apply {
                // Each access entry is stored as an object that includes its id.
                // getPendingHostKeys reads it back by "id".
                p.access.forEach { (id, a) -> put(a.toJson(id)) }
            })
            .put("org_labels", JSONObject().apply { p.orgLabels.forEach { (k, v) -> put(k.toString(), v) } })
        )
        // Appended to the end. addPendingHostKey does not check for an existing localId;
        // updatePendingHostKey removes the old entry first.
        savePendingHostKeysJson(arr)
    }
    // Queued BLE events for a queued host key, persisted so they survive app restarts.
    // Ein lokal festgehaltenes BLE-Auslöse-Event mit Ergebnis und Anzeigetext.
    data class PendingBleFireEvent(
        val ts: Long,
        val localKeyId: Int,     // matches PendingHostKey.localId
        val bleId: Int,
        val outcome: String,
        val label: String
    )

    @get:JvmName("pendingHostKeysList") val pendingHostKeys: List<PendingHostKey> get() = getPendingHostKeys()
    /**
     * local_id and user_key are read with getInt and getString, which throw when missing. The
     * other fields fall back to defaults, and delegate_depth defaults to 1 on read.
     */
    fun getPendingHostKeys(): List<PendingHostKey> {
        val arr = pendingHostKeysJson()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val numberIds = mutableListOf<Int>()
            val numberArr = o.optJSONArray("number_ids")
            // number_ids is optional. A missing array gives an empty list.
            numberArr?.let { for (j in 0 until it.length()) numberIds.add(it.getInt(j)) }
            PendingHostKey(
                localId     = o.getInt("local_id"),
                userKey     = o.getString("user_key"),
                label       = o.optString("label", ""),
                numberIds   = numberIds,
                forceWhenBusy = o.optBoolean("force_when_busy", false),
                bundleCipher = o.optString("bundle_cipher", ""),
                kGuestB64   = o.optString("k_guest", ""),
                nativeOnly  = o.optBoolean("native_only", false),
                orgCode     = o.optString("org_code", ""),
                orgId       = o.optInt("org_id", 0),
                delegateDepth = o.optInt("delegate_depth", 1),
                orgLabels   = o.optJSONObject("org_labels")?.let { jo ->
                    buildMap { val keyIter = jo.keys(); while (keyIter.hasNext()) { val k = keyIter.next(); put(k.toIntOrNull() ?: continue, jo.optString(k)) } }
                } ?: emptyMap(),
                bleIds      = o.optJSONArray("ble_ids")?.let { a -> (0 until a.length()).map { a.getInt(it) } } ?: emptyList(),
                access      = o.optJSONArray("access")
                    ?.let { a ->
                        buildMap<Int, ObjAccess> {
                            // Each access object carries its own "id", which becomes the map key.
                            // Entries without one map to 0.
                            for (j in 0 until a.length()) {
                                val jo = a.getJSONObject(j)
                                put(jo.optInt("id"), ObjAccess.fromJson(jo))
                            }
                        }
                    } ?: emptyMap(),
                host        = o.optString("host", "")
            )
        }
    }

    @Synchronized
    fun updatePendingHostKey(p: PendingHostKey) {
        // remove then re-add with new content
        removePendingHostKey(p.localId)
        // The updated entry is appended, so updating moves it to the end of the queue.
        // addPendingHostKey also marks the backup stale.
        addPendingHostKey(p)
    }

    @Synchronized
    fun removePendingHostKey(localId: Int) {
        val arr = pendingHostKeysJson()
        val kept = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Removes every entry with this local_id. Entries that are not JSON objects are
            // dropped as well when the array is rebuilt.
            if (o.optInt("local_id") != localId) kept.put(o)
        }
        savePendingHostKeysJson(kept)
    }

    // ── Queued BLE fire events (events that happened for queued keys) ──
    @Synchronized
    fun addPendingBleFireEvent(e: PendingBleFireEvent) {
        // A store value that is not valid JSON starts a new array, so older unreadable events are
        // lost.
        val arr = try {
            val raw = sp.getString("pending_ble_fire_events", "[]")
            JSONArray(raw)
        } catch (_: Exception) { JSONArray() }
        arr.put(JSONObject()
            .put("ts", e.ts).put("key_id", e.localKeyId).put("ble_id", e.bleId)
            .put("outcome", e.outcome).put("label", e.label))
        // Keep only the newest 300 events.
        val capped = if (arr.length() > 300) {
            val trimmed = JSONArray()
            // Example: with 301 events, indices 1..300 are copied and the oldest one is dropped.
            for (i in arr.length() - 300 until arr.length()) trimmed.put(arr.get(i))
            trimmed
        } else arr
        // commit (synchronous) so the event is on disk before this method returns.
        sp.edit().putString("pending_ble_fire_events", capped.toString()).commit()
    }

    /**
     * Returns events for one queued key in stored order, oldest first. Unreadable JSON gives an
     * empty list.
     */
    fun getPendingBleFireEventsForKey(localKeyId: Int): List<PendingBleFireEvent> {
        val raw = try {
            val s = sp.getString("pending_ble_fire_events", "[]")
            JSONArray(s)
        } catch (_: Exception) { return emptyList() }
        val out = mutableListOf<PendingBleFireEvent>()
        for (i in 0 until raw.length()) {
            val o = raw.optJSONObject(i) ?: continue
            if (o.optInt("key_id") == localKeyId) {
                out.add(PendingBleFireEvent(
                    ts = o.optLong("ts"),
                    localKeyId = o.optInt("key_id"),
                    bleId = o.optInt("ble_id"),
                    outcome = o.optString("outcome", ""),
                    label = o.optString("label", "")
                ))
            }
        }
        return out
    }

    @Synchronized
    fun removePendingBleFireEvents(localKeyId: Int, tss: Set<Long>) {
        val raw = try {
            val s = sp.getString("pending_ble_fire_events", "[]")
            JSONArray(s)
        } catch (_: Exception) { return }
        val kept = JSONArray()
        for (i in 0 until raw.length()) {
            val o = raw.optJSONObject(i) ?: continue
            val sameKey = o.optInt("key_id") == localKeyId
            val matches = o.optLong("ts") in tss
            // An event is dropped only when both its key id and its timestamp match. The same
            // timestamp under another key is kept.
            if (!sameKey || !matches) kept.put(o)
        }
        sp.edit().putString("pending_ble_fire_events", kept.toString()).apply()
    }

    // Per-BLE auto-fire timestamp (epoch ms; 0 = none), keyed per BLE id.
    fun getBleAutoFireAt(id: Int): Long = sp.getLong("ble_autofire_at_$id", 0L)
    /**
     * Stores a value even for 0. removeBleObject uses that to reset the time rather than remove
     * the pref.
     */
    fun setBleAutoFireAt(id: Int, ts: Long) = sp.edit().putLong("ble_autofire_at_$id", ts).apply()

    // Guest variant, keyed by key id and BLE id.
    fun getGuestBleAutoFireAt(keyId: Int, bleId: Int): Long =
        sp.getLong("ble_autofire_at_g${keyId}_b$bleId", 0L)
    /**
     * Guest pref names embed both ids ("ble_autofire_at_g3_b7") so they cannot collide with owned
     * BLE ids.
     */
    fun setGuestBleAutoFireAt(keyId: Int, bleId: Int, ts: Long) =
        sp.edit().putLong("ble_autofire_at_g${keyId}_b$bleId", ts).apply()

    // Error code for a queued host key row. Empty = no error.
    fun setPendingKeyError(localId: Int, code: String) {
        // A blank code removes the pref, so getPendingKeyError returns "" for both "no error" and
        // "never set".
        if (code.isBlank()) sp.edit().remove("hkey_err_$localId").apply()
        else                sp.edit().putString("hkey_err_$localId", code).apply()
    }
    fun getPendingKeyError(localId: Int): String =
        sp.getString("hkey_err_$localId", "") ?: ""

    /**
     * Moves one object's per-id settings from oldId to newId. It also renames the stream_allow_*
     * flags that end with the id, rewrites all_action_order and the "h<id>" webhook in the same
     * edit, and then renames affected guest templates in a second edit.
     */
    fun rekeyObject(oldId: Int, newId: Int) {
        if (oldId == newId) return
        // Each entry is called with an id to produce a pref name. The same entry then gives both
        // the old and the new name.
        val names = listOf(E2eeObjName, E2eeObjPrevName, E2eeObjEpochName, E2eeObjBlobName, HangupName,
            LocalPhoneName, LocalWhUrlName, LocalWhSecName, SnapOnName, SnapUrlName, SnapAuthName, SnapValName,
            SnapHdrName, SnapIntName, SnapWhenName, SnapCtName, WhToggleName)
        // One editor collects every move, so these changes land together in a single apply.
        val e = sp.edit()
        for (p in names) {
            val k = p(oldId)
            // sp.all is read again for each name. A missing key is skipped, so only the settings
            // that exist are moved.
            val v = sp.all[k] ?: continue
            val nk = p(newId)
            when (v) {
                is String -> e.putString(nk, v); is Boolean -> e.putBoolean(nk, v)
                is Int -> e.putInt(nk, v); is Long -> e.putLong(nk, v); is Float -> e.putFloat(nk, v)
            }
            // The old name is removed after its value is copied. Because oldId != newId, the put
            // and the remove target different names.
            e.remove(k)
        }
        for ((k, v) in sp.all) {
            if (k.startsWith("stream_allow_") && k.endsWith("_" + oldId) && v is Boolean) {
                // Example: "stream_allow_7@h_12" with oldId 12 and newId 40 becomes
                // "stream_allow_7@h_40". Only Boolean values are moved.
                e.putBoolean(k.removeSuffix("_" + oldId) + "_" + newId, v)
                e.remove(k)
            }
        }
        // Each comma-separated entry of the order is passed through RekeyHandleMapper.
        sp.getString("all_action_order", null)?.let { order ->
            e.putString("all_action_order", order.split(",").joinToString(",", transform = RekeyHandleMapper(oldId, newId)))
        }
        // The webhook moves from "h<old>" to "h<new>" inside the same editor; other webhooks stay
        // as they were.
        getWebhook("h" + oldId)?.let { (url, secret) ->
            val hooks = webhooksJson(); hooks.remove("h" + oldId)
            hooks.put("h" + newId, JSONObject().put("url", url).put("secret", secret))
            e.putString("webhooks", hooks.toString())
        }
        e.apply()
        // Guest templates are handled after apply, in their own edit. Keys matched by
        // RekeyMovesMatcher swap their "n<old>" ending for "n<new>".
        val o = guestTemplatesJson()
        val affected = o.keys().asSequence().filter(RekeyMovesMatcher(oldId)).toList()
        if (affected.isNotEmpty()) {
            for (k in affected) {
                o.put(k.removeSuffix("n" + oldId) + "n" + newId, o.getJSONObject(k))
                o.remove(k)
            }
            sp.edit().putString("guest_templates", o.toString()).apply()
            // The cache is cleared only when a template name changed, because otherwise its
            // contents are still valid.
            invalidateGuestTplCache()
        }
    }

    fun kref(host: String, keyId: Int) =
        if (keyId > 0 && host.isNotBlank()) "$keyId@$host" else keyId.toString()

    // Moves every key-ref scoped preference (and guest templates) from one key reference to another.
    @Synchronized
    private fun moveKeyRef(old: String, new: String) {
        // Renames every pref matched by KEY_REF_PATTERNS from old to new. It also renames the
        // entry in bundle_retry and guest templates named "k<old>n<num>". Nothing is merged: a
        // value already stored under the new name is overwritten.
        if (old == new) return
        val e = sp.edit()
        for ((k, v) in sp.all) {
            // An empty suffix needs an exact name match. Otherwise the name must start with
            // prefix+old+suffix, and the rest is kept. Example: "callreact_k7@h_n3" with old "7@h"
            // and new "9@h" becomes "callreact_k9@h_n3".
            for ((prefix, suffix) in KEY_REF_PATTERNS) {
                val target = when {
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
                // Each pref is moved by the first pattern that matches it. Without the break,
                // "key_" and "key_org_" could both act on the same name.
                e.remove(k); break
            }
        }
        // bundle_retry holds kref strings, so the old ref is swapped for the new one. The set is
        // written only if old was in it.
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
                // The "k<old>n" prefix is stripped to get the number id, and the template is
                // re-stored under "k<new>n<id>".
                val id = k.removePrefix("k" + old + "n")
                o.put("k" + new + "n" + id, o.getJSONObject(k))
                o.remove(k)
            }
            sp.edit().putString("guest_templates", o.toString()).apply()
            invalidateGuestTplCache()
        }
    }

    /**
     * Copies the per-number settings of one key to another on the same host, leaving the source
     * untouched. The identity-bound prefixes are skipped, then the key's guest templates are
     * copied.
     */
    @Synchronized
    fun copyKeySettings(host: String, fromId: Int, toId: Int) {
        val from = kref(host, fromId); val to = kref(host, toId)
        // Prefixes whose value belongs to the key itself, such as the stored key, labels, guest
        // share key, device id, org binding and pins. These are never copied to another key.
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
                // A matched pref is copied once and the pattern search stops. Set values are not
                // in the type list and are skipped.
                break
            }
        }
        e.apply()
        // Templates are copied after apply; copyGuestTemplates works on the in-memory JSON, which
        // already holds any earlier change.
        copyGuestTemplates(host, fromId, toId)
    }

    fun rekeyHostKey(oldId: Int, newId: Int, host: String, oldHost: String = "") {
        moveKeyRef(kref(oldHost, oldId), kref(host, newId))
    }

    fun adoptLegacyKeyRefs(host: String, ids: List<Int>, takenElsewhere: Set<Int>) {
        // Done once per host. The kref_done_<host> flag stops a second run from moving prefs that
        // were already scoped.
        if (sp.getBoolean("kref_done_$host", false)) return
        for (id in ids) {
            // Ids ≤ 0, and ids that another host already claims, keep their bare-number prefs.
            if (id > 0 && id !in takenElsewhere) moveKeyRef(id.toString(), kref(host, id))
        }
        sp.edit().putBoolean("kref_done_$host", true).apply()
    }

    /**
     * Looks up the host-scoped name. A key still stored under a bare id is found only when host is
     * blank.
     */
    fun getKeyPlain(host: String, id: Int): String? = sp.getString("key_${kref(host, id)}", null)

    fun removeKeyPlain(host: String, id: Int) {
        val ref = kref(host, id)
        // Removes the key and its signing pin, org pin and org binding for this ref in one apply.
        // Other per-key settings stay.
        sp.edit().remove("key_$ref").remove("press_pub_$ref").remove("org_pub_$ref").remove("key_org_$ref").apply()
    }

    fun clearPressPins(host: String) {
        val e = sp.edit()
        for (k in sp.all.keys) {
            // Only host-scoped refs ending in "@<host>" are cleared. Bare-id pins, and other
            // hosts' pins, stay.
            if ((k.startsWith("press_pub_") || k.startsWith("org_pub_") || k.startsWith("key_org_"))
                && k.endsWith("@$host")) e.remove(k)
        }
        e.apply()
    }

    /**
     * Public wrapper so other classes can record an own key without saving a key_ pref.
     */
    fun addOwnKeyPublic(key: String) = addOwnKey(key)

    private fun addOwnKey(key: String) {
        if (!::plainSp.isInitialized) return
        val set = plainSp.getStringSet("own_keys", LinkedHashSet())?.toMutableSet() ?: LinkedHashSet()
        // Only the SHA-256 tag is stored. Adding an existing tag writes nothing.
        if (set.add(keyTag(key))) plainSp.edit().putStringSet("own_keys", set).commit()
    }

    /**
     * Returns false before init, because the plain store is not yet open.
     */
    fun isOwnKey(key: String): Boolean {
        if (!::plainSp.isInitialized) return false
        return (plainSp.getStringSet("own_keys", emptySet()) ?: emptySet()).contains(keyTag(key))
    }

    /**
     * Stores only the key's hash in rejected_keys. isKeyRejected checks it the same way isOwnKey
     * checks own_keys.
     */
    fun addRejectedKey(key: String) {
        if (!::plainSp.isInitialized) return
        val s = plainSp.getStringSet("rejected_keys", LinkedHashSet())?.toMutableSet() ?: LinkedHashSet()
        if (s.add(keyTag(key))) plainSp.edit().putStringSet("rejected_keys", s).commit()
    }

    fun isKeyRejected(key: String): Boolean {
        if (!::plainSp.isInitialized) return false
        return (plainSp.getStringSet("rejected_keys", emptySet()) ?: emptySet()).contains(keyTag(key))
    }

    /**
     * Before init returns ("", 0L), the same value as when nothing was uploaded.
     */
    fun getLastCrashUpload(): Pair<String, Long> {
        if (!::plainSp.isInitialized) return "" to 0L
        return (plainSp.getString("last_crash_hash", "") ?: "") to plainSp.getLong("last_crash_ts", 0L)
    }

    /**
     * Saves the hash together with the current time, with a synchronous commit.
     */
    fun setLastCrashUpload(hash: String) {
        if (!::plainSp.isInitialized) return
        plainSp.edit().putString("last_crash_hash", hash).putLong("last_crash_ts", System.currentTimeMillis()).commit()
    }

    /**
     * Before init every retry is allowed. Otherwise a retry is refused until the time stored by
     * bumpRetryBackoff has passed.
     */
    fun shouldRetryNow(scope: String, id: Int): Boolean {
        if (!::plainSp.isInitialized) return true
        val base = "retry_${scope}_$id"
        val now = System.currentTimeMillis()
        if (now < plainSp.getLong("${base}_at", 0L)) return false
        return true
    }

    fun bumpRetryBackoff(scope: String, id: Int) {
        if (!::plainSp.isInitialized) return
        val s = plainSp
        val k = "retry_${scope}_$id"
        val now = System.currentTimeMillis()
        val count = s.getInt("${k}_count", 0) + 1
        // Delay is 30 s × 2^(count−1), with the exponent capped at 6: 30 s, 60 s, 2 min, 4 min, 8
        // min, 16 min, and then 32 min cut to 30 min from the 7th failure on.
        val delayMs = (30_000L * (1L shl minOf(count - 1, 6))).coerceAtMost(30 * 60_000L)
        s.edit().putInt("${k}_count", count).putLong("${k}_at", now + delayMs).apply()
    }

    /**
     * Removes both the due time and the count, so the next bump starts again at 30 s.
     */
    fun clearRetryBackoff(scope: String, id: Int) {
        if (!::plainSp.isInitialized) return
        val s = plainSp
        val k = "retry_${scope}_$id"
        s.edit().remove("${k}_at").remove("${k}_count").apply()
    }

    /**
     * Time and outcome are committed together so getLastBootHandled never sees one without the
     * other.
     */
    fun setLastBootHandledAt(ts: Long, ok: Boolean) {
        if (!::plainSp.isInitialized) return
        plainSp.edit().putLong("last_boot_handled_at", ts).putBoolean("last_boot_handled_ok", ok).commit()
    }
    fun getLastBootHandled(): Pair<Long, Boolean> {
        if (!::plainSp.isInitialized) return 0L to false
        val s = plainSp
        return s.getLong("last_boot_handled_at", 0L) to s.getBoolean("last_boot_handled_ok", false)
    }

    /**
     * Keeps only the hash. removeOwnKey and removeGuestKey call this, so a removed key is still
     * known as processed.
     */
    fun markKeyProcessed(key: String) {
        if (!::plainSp.isInitialized) return
        val s = plainSp
        val cur = s.getStringSet("processed_keys", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        if (cur.add(keyTag(key))) s.edit().putStringSet("processed_keys", cur).commit()
    }

    fun isKeyProcessed(key: String): Boolean {
        if (!::plainSp.isInitialized) return false
        val s = plainSp
        return s.getStringSet("processed_keys", emptySet())?.contains(keyTag(key)) ?: false
    }

    /**
     * A null promo removes the cache entry. The promo time stored by setCachedPromoTs is not
     * cleared here.
     */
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
            // Null optional fields are stored as "" and come back as null, because getCachedPromo
            // maps blank strings to null.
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

    /**
     * 0L both before init and when no time was stored.
     */
    fun getCachedPromoTs(): Long {
        if (!::plainSp.isInitialized) return 0L
        val s = plainSp
        return s.getLong("cached_promo_ts", 0L)
    }

    fun getCachedPromo(): PromoData? {
        if (!::plainSp.isInitialized) return null
        val s = plainSp
        val jsonStr = s.getString("cached_promo", null) ?: return null
        try {
            val json = JSONObject(jsonStr)
            // Missing fields take defaults: type "standard", display mode "infinite", cache TTL
            // 900 and height 96. Corrupt JSON gives null.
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
        // Stored as strings. Entries that do not parse as numbers are dropped.
        return s.getStringSet("clicked_promos", emptySet())?.mapNotNull { it.toIntOrNull() }?.toSet() ?: emptySet()
    }

    /**
     * Adding an id already in the set still commits the same set.
     */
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
                // Non-object array elements are skipped. ts, who and what default when absent.
                val obj = arr.optJSONObject(i) ?: continue
                // ak, res and lvl default to "" when absent, which matches what saveJournalEntries
                // leaves out.
                list.add(JournalEntry(obj.optLong("ts"), obj.optString("who"), obj.optString("what"), obj.optString("ak", ""), obj.optString("res", ""), obj.optString("lvl", "")))
            }
        } catch (_: Exception) { return emptyList() }
        return list
    }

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
        // The last entry with the same ts, action key and who is replaced. Without a match nothing
        // is written.
        val idx = cur.indexOfLast { it.ts == old.ts && it.actionKey == old.actionKey && it.who == old.who }
        if (idx < 0) return
        cur[idx] = entry
        saveJournalEntries(cur)
    }

    private fun saveJournalEntries(cur: List<JournalEntry>) {
        // Example: 501 entries are cut to the newest 500 by takeLast.
        val trimmed = if (cur.size > JOURNAL_MAX) cur.takeLast(JOURNAL_MAX) else cur
        val arr = JSONArray()
        trimmed.forEach { e ->
            val obj = JSONObject().put("ts", e.ts).put("who", e.who).put("what", e.what)
            // Blank action keys are not stored, so the JSON stays small. The reader maps a missing
            // ak back to "".
            if (e.actionKey.isNotBlank()) obj.put("ak", e.actionKey)
            // The level is stored only with a non-blank result. An entry with a level but no
            // result reads back with lvl "".
            if (e.result.isNotBlank()) obj.put("res", e.result).put("lvl", e.level)
            arr.put(obj)
        }
        plainSp.edit().putString("call_journal", arr.toString()).commit()
    }

    /**
     * -1 means no sequence has been seen yet, both before init and when nothing is stored.
     */
    fun getBleEventSeq(objId: Int): Int =
        if (::plainSp.isInitialized) plainSp.getInt("ble_ev_$objId", -1) else -1

    fun setBleEventSeq(objId: Int, seq: Int) {
        if (::plainSp.isInitialized) plainSp.edit().putInt("ble_ev_$objId", seq).apply()
    }

    /**
     * 0L means no event time was stored for this object.
     */
    fun getBleEventTs(objId: Int): Long =
        if (::plainSp.isInitialized) plainSp.getLong("ble_evts_$objId", 0L) else 0L

    fun setBleEventTs(objId: Int, ts: Long) {
        if (::plainSp.isInitialized) plainSp.edit().putLong("ble_evts_$objId", ts).apply()
    }

    // seq событий гостевого ключа: отдельно для каждого локального ключа и ble_id
    fun getGuestBleEventSeq(localKeyId: Int, bleId: Int): Int =
        if (::plainSp.isInitialized) plainSp.getInt("ble_gev_${localKeyId}_$bleId", -1) else -1
    /**
     * Guest pref names include both the local key id and the BLE id, so two keys that see the same
     * BLE id keep separate sequences.
     */
    fun setGuestBleEventSeq(localKeyId: Int, bleId: Int, seq: Int) {
        if (::plainSp.isInitialized) plainSp.edit().putInt("ble_gev_${localKeyId}_$bleId", seq).apply()
    }

    @Synchronized
    fun clearJournalEntries() {
        if (!::plainSp.isInitialized) return
        val s = plainSp
        s.edit().remove("call_journal").commit()
    }

    /**
     * null means no language was chosen; setLang removes the pref for null or blank input.
     */
    fun getLang(): String? = sp.getString("ui_lang", null)
    @get:JvmName("langValue") val lang: String? get() = getLang()

    fun setLang(s: String?) {
        if (!s.isNullOrBlank()) sp.edit().putString("ui_lang", s).apply()
        else sp.edit().remove("ui_lang").apply()
    }

    /**
     * "system" is returned when nothing is stored. The value is not checked on read or write.
     */
    fun getThemeMode(): String = sp.getString("ui_theme", "system") ?: "system"
    fun setThemeMode(mode: String) { sp.edit().putString("ui_theme", mode).apply() }

    /**
     * 0 is the default when nothing is stored.
     */
    fun getAutoHangupSec(): Int = sp.getInt("auto_hangup_sec", 0)
    @get:JvmName("autoHangupSecValue") val autoHangupSec: Int get() = getAutoHangupSec()
    fun setAutoHangupSec(sec: Int) { sp.edit().putInt("auto_hangup_sec", sec).apply() }

    fun getNumberHangup(numberId: Int): Int = sp.getInt("hangup_$numberId", 0)
    /**
     * A value ≤ 0 removes the per-number entry, so getNumberHangup returns 0 again.
     */
    fun setNumberHangup(numberId: Int, sec: Int) {
        if (sec <= 0) sp.edit().remove("hangup_$numberId").apply()
        else sp.edit().putInt("hangup_$numberId", sec).apply()
    }

    /**
     * Scoped by kref and number id. It defaults to "auto" and is renamed by moveKeyRef through the
     * "callreact_k"/"_n" pattern.
     */
    fun getKeyNumberCallReact(host: String, keyId: Int, numberId: Int): String {
        return sp.getString("callreact_k${kref(host, keyId)}_n$numberId", "auto") ?: "auto"
    }
    fun setKeyNumberCallReact(host: String, keyId: Int, numberId: Int, mode: String) {
        sp.edit().putString("callreact_k${kref(host, keyId)}_n$numberId", mode).apply()
    }

    /**
     * Defaults to false. The name uses the same kref and "_n" layout that moveKeyRef rewrites.
     */
    fun getKeyNumberServeInCall(host: String, keyId: Int, numberId: Int): Boolean =
        sp.getBoolean("serveincall_k${kref(host, keyId)}_n$numberId", false)

    fun setKeyNumberServeInCall(host: String, keyId: Int, numberId: Int, v: Boolean) =
        sp.edit().putBoolean("serveincall_k${kref(host, keyId)}_n$numberId", v).apply()

    /**
     * Defaults to "phone". It is stored under the "urlmode_k" pattern, so it follows key renames.
     */
    fun getKeyNumberUrlMode(host: String, keyId: Int, numberId: Int): String =
        sp.getString("urlmode_k${kref(host, keyId)}_n$numberId", "phone") ?: "phone"

    fun setKeyNumberUrlMode(host: String, keyId: Int, numberId: Int, mode: String) =
        sp.edit().putString("urlmode_k${kref(host, keyId)}_n$numberId", mode).apply()

    // ── Sounds ──
    fun getNotificationSound(): String = sp.getString("notif_sound", "preset:0") ?: "preset:0"
    /**
     * Default "preset:0" is returned until a value is stored.
     */
    fun setNotificationSound(value: String) = sp.edit().putString("notif_sound", value).apply()

    fun getEventSoundUri(event: String): String? =
        sp.getString("sound_$event", null)
    /**
     * A null uri removes the per-event pref, so getEventSoundUri returns null again.
     */
    fun setEventSoundUri(event: String, uri: String?) {
        if (uri == null) sp.edit().remove("sound_$event").apply()
        else sp.edit().putString("sound_$event", uri).apply()
    }
    /**
     * Mute is stored apart from the sound choice, so muting keeps the chosen sound.
     */
    fun isEventSoundMuted(event: String): Boolean = sp.getBoolean("mute_$event", false)
    fun setEventSoundMuted(event: String, muted: Boolean) =
        sp.edit().putBoolean("mute_$event", muted).apply()

    fun markRestoreAsked(host: String) =
        sp.edit().putLong("restore_asked_$host", System.currentTimeMillis()).apply()
    /**
     * True within one hour (60 × 60 000 ms) of markRestoreAsked for that host. A host never asked
     * compares against 0 and returns false.
     */
    fun restoreAskedRecently(host: String) =
        System.currentTimeMillis() - sp.getLong("restore_asked_$host", 0L) < 60 * 60_000L

    /**
     * 0L means no exit time has been stored.
     */
    fun getLastExitSeen(): Long = sp.getLong("last_exit_seen", 0L)
    fun setLastExitSeen(v: Long) = sp.edit().putLong("last_exit_seen", v).apply()

    // ── Authentication ──
    fun getAppLockEnabled(): Boolean = sp.getBoolean("app_lock", false)
    /**
     * Only the flag is stored here; the code hash and salt are kept under their own prefs.
     */
    fun setAppLockEnabled(v: Boolean) = sp.edit().putBoolean("app_lock", v).apply()

    fun getAppCodeHash(): String? = sp.getString("app_code_hash", null)
    /**
     * null removes the hash. Hash and salt are separate prefs, so callers must set both.
     */
    fun setAppCodeHash(v: String?) = sp.edit().let {
        if (v == null) it.remove("app_code_hash") else it.putString("app_code_hash", v)
    }.apply()

    fun getAppCodeSalt(): String? = sp.getString("app_code_salt", null)
    fun setAppCodeSalt(v: String?) = sp.edit().let {
        if (v == null) it.remove("app_code_salt") else it.putString("app_code_salt", v)
    }.apply()

    fun getAppCodeFails(): Int = sp.getInt("app_code_fails", 0)
    /**
     * commit, not apply, so the failure count is on disk at once and a process kill right after a
     * wrong code cannot lose the count.
     */
    fun setAppCodeFails(v: Int) { sp.edit().putInt("app_code_fails", v).commit() }

    /**
     * Time in ms until which code entry stays locked. 0 means no lock has been stored.
     */
    fun getAppCodeLockedUntil(): Long = sp.getLong("app_code_until", 0L)
    fun setAppCodeLockedUntil(v: Long) { sp.edit().putLong("app_code_until", v).commit() }

    /**
     * Defaults to false until setAppCodeBio stores a value.
     */
    fun getAppCodeBio(): Boolean = sp.getBoolean("app_code_bio", false)
    @get:JvmName("appCodeBioValue") val appCodeBio: Boolean get() = getAppCodeBio()
    fun setAppCodeBio(v: Boolean) = sp.edit().putBoolean("app_code_bio", v).apply()

    /**
     * Raw JSON string, or null when nothing is pending. Passing null to setPendingKeyMoves removes
     * the pref.
     */
    fun pendingKeyMoves(): String? = sp.getString(PENDING_KEY_MOVES, null)
    fun setPendingKeyMoves(json: String?) {
        if (json == null) sp.edit().remove(PENDING_KEY_MOVES).apply()
        else sp.edit().putString(PENDING_KEY_MOVES, json).apply()
    }

    // ── Key-backup status ──
    fun markBackupDone() =
        sp.edit().putLong("backup_at", System.currentTimeMillis())
            .putBoolean("backup_stale", false).apply()
    /**
     * Set by addPendingHostKey, getOrCreateObjectKey, rotateObjectKey and addGuestKey. It is
     * cleared only by markBackupDone.
     */
    fun markBackupStale() = sp.edit().putBoolean("backup_stale", true).apply()
    /**
     * 0L until markBackupDone first runs.
     */
    fun backupAt(): Long = sp.getLong("backup_at", 0L)
    fun isBackupStale(): Boolean = sp.getBoolean("backup_stale", false)

    // ── Backup reminder time ──
    fun backupReminderAt(): Long = sp.getLong("backup_reminder_at", 0L)
    /**
     * Stored as given. 0L when never set.
     */
    fun setBackupReminderAt(v: Long) = sp.edit().putLong("backup_reminder_at", v).apply()

    // Returns the stored failed-restore count and clears it.
    fun takeRestoreKeysFailed(): Int {
        // Read-and-clear: the first call returns the count, later calls return 0 until it is set
        // again.
        val v = sp.getInt(RESTORE_KEYS_FAILED, 0)
        if (sp.contains(RESTORE_KEYS_FAILED)) sp.edit().remove(RESTORE_KEYS_FAILED).apply()
        return v
    }

    // ── Device-bound keys, by key hash ──
    fun setDeviceKeyBound(keyHash: String, enabled: Boolean) {
        // Disabling removes the pref instead of storing false, so unbound keys leave no entry.
        if (enabled) sp.edit().putBoolean("devkey_$keyHash", true).apply()
        else sp.edit().remove("devkey_$keyHash").apply()
    }
    fun isDeviceKeyBound(keyHash: String): Boolean = sp.getBoolean("devkey_$keyHash", false)

    // ── Device identification ──
    // A legacy fingerprint is used until the host (or key) has been moved to the per-host
    // fingerprint, which is an HMAC of the host keyed by the install seed.
    fun fpFor(host: String): String {
        // Example: with a legacy fingerprint stored and host "a" not yet in fp2_hosts, "a" gets
        // the legacy value. After markFpMovedHost("a"), "a" gets the per-host HMAC.
        val legacy = legacyFp()
        return if (legacy == null || fpMovedHosts().contains(host)) newFpFor(host) else legacy
    }

    /**
     * Always the per-host value, whatever the legacy state.
     */
    fun newFpFor(host: String): String = fpFrom(fpSeed(), host)

    /**
     * A blank legacy value counts as none, so every host uses the per-host fingerprint.
     */
    fun legacyFp(): String? = sp.getString("device_fp", null)?.takeIf { it.isNotBlank() }

    fun fpMovedHosts(): Set<String> = sp.getStringSet("fp2_hosts", emptySet()) ?: emptySet()

    fun fpMovedKeys(): Set<String> = sp.getStringSet("fp2_keys", emptySet()) ?: emptySet()

    /**
     * commit so the move is on disk before the caller uses the new fingerprint.
     */
    fun markFpMovedHost(host: String) {
        sp.edit().putStringSet("fp2_hosts", fpMovedHosts() + host).commit()
    }

    fun markFpMovedKey(keyHash: String) {
        sp.edit().putStringSet("fp2_keys", fpMovedKeys() + keyHash).commit()
    }

    /**
     * Removes the legacy fingerprint and both moved sets. Every later fpFor call returns the
     * per-host value.
     */
    fun finishFpMove() {
        sp.edit().remove("device_fp").remove("fp2_hosts").remove("fp2_keys").commit()
    }

    /**
     * HMAC-SHA256 keyed by the seed's UTF-8 bytes over "calvovik-fp-v2|" plus the lowercased host.
     * The 32-byte result becomes 64 lowercase hex characters.
     */
    fun fpFrom(seed: String, host: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(seed.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        // Lowercasing with Locale.ROOT makes "A.Example" and "a.example" give the same fingerprint
        // on any device locale.
        val digest = mac.doFinal("calvovik-fp-v2|${host.lowercase(Locale.ROOT)}".toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { b -> "%02x".format(b) }
    }

    fun fpForKey(userKey: String, host: String? = null): String {
        val legacy = legacyFp()
        // The legacy value stays in use for this key until its hash is in fp2_keys.
        if (legacy != null && !fpMovedKeys().contains(GuestSign.keyHash(userKey))) return legacy
        val key = getGuestKeys().firstOrNull { it.key == userKey }
        // Host resolution: the guest key's own host, then the given host, then the current server
        // host.
        return newFpFor(key?.host ?: host ?: getServerHost())
    }

    fun fpForNewKey(userKey: String, host: String): String {
        // A new key is marked as moved right away while a legacy fingerprint still exists, so it
        // never uses the legacy value.
        if (legacyFp() != null) markFpMovedKey(GuestSign.keyHash(userKey))
        return newFpFor(host)
    }

    // The install's fingerprint seed, created once where missing.
    @Synchronized
    fun fpSeed(): String {
        // @Synchronized so two first calls cannot each create and store a different seed.
        val s = sp.getString(FP_SEED, null)
        if (!s.isNullOrBlank()) return s
        // 32 random bytes become 64 hex characters. This string is used as the HMAC key in fpFrom.
        val seed = ByteArray(32).also { SecureRandom().nextBytes(it) }
            .joinToString("") { b -> "%02x".format(b) }
        // commit, so the seed is on disk before any fingerprint derived from it leaves the device.
        sp.edit().putString(FP_SEED, seed).commit()
        return seed
    }

    // ── Install identity ──
    // A random per-install id, created once where missing together with its first-seen time.
    fun getInstallId(): String {
        // A non-blank stored id is returned as is, so the id stays the same for the life of the
        // store.
        val v = sp.getString("install_id", null)
        if (!v.isNullOrBlank()) return v
        val fresh = UUID.randomUUID().toString()
        // The first-seen time is written with the id, so the two start together.
        sp.edit()
            .putString("install_id", fresh)
            .putLong("install_first_seen_ms", System.currentTimeMillis())
            .apply()
        return fresh
    }

    // When this install was first seen; set to now if not yet stored.
    fun getInstallFirstSeenMs(): Long {
        var v = sp.getLong("install_first_seen_ms", 0L)
        // Fills in the time for stores that have an install_id but no first-seen time. Later calls
        // return the stored value.
        if (v == 0L) { v = System.currentTimeMillis(); sp.edit().putLong("install_first_seen_ms", v).apply() }
        return v
    }

    // ── Owner self-label ──
    // Device-local label for this phone; empty by default.
    fun getOwnerSelfLabel(): String = sp.getString("owner_self_label", "") ?: ""
    /**
     * Property form of getOwnerSelfLabel, with an explicit JVM name.
     */
    @get:JvmName("ownerSelfLabelValue") val ownerSelfLabel: String get() = getOwnerSelfLabel()

    // ── default object access ────────────────────────────────────────────

    @get:JvmName("defaultObjAccessValue") val defaultObjAccess: ObjAccess get() = getDefaultObjAccess()
    /**
     * Parses default_obj_access with ObjAccess.fromJson. Missing or malformed JSON gives
     * ObjAccess().
     */
    fun getDefaultObjAccess(): ObjAccess = try {
        ObjAccess.fromJson(JSONObject(sp.getString("default_obj_access", "{}") ?: "{}"))
    } catch (_: Exception) {
        ObjAccess()
    }

    /**
     * Stored with toJson(0); the id passed here is not used when reading.
     */
    fun setDefaultObjAccess(a: ObjAccess) =
        sp.edit().putString("default_obj_access", a.toJson(0).toString()).apply()

    // ── owner mode ───────────────────────────────────────────────────────

    // Friendly labels for owner-mode guests
    fun setOwnerSelfLabel(label: String) = sp.edit().putString("owner_self_label", label).apply()
    /**
     * Stored per kref. The "owner_guest_label_" pattern is renamed by moveKeyRef but not copied by
     * copyKeySettings.
     */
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

    /**
     * null removes the stored previous mode, so getPausedPrevMode returns null again.
     */
    fun setPausedPrevMode(host: String, keyId: Int, mode: String?) {
        val k = "paused_prev_${kref(host, keyId)}"
        if (mode == null) sp.edit().remove(k).apply() else sp.edit().putString(k, mode).apply()
    }

    // ── app settings ────────────────────────────────────────────────────

    // Master volume of the app 0.0..1.0
    fun getAppVolume(): Float = sp.getFloat("app_volume", 0.10f).coerceIn(0f, 1f)
    /**
     * Clamped on both write and read, so a value stored by any other means still comes back within
     * 0..1. The default is 0.10.
     */
    fun setAppVolume(v: Float) = sp.edit().putFloat("app_volume", v.coerceIn(0f, 1f)).apply()

    // ── end-to-end encryption ────────────────────────────────────────────

    fun getOrCreateMasterKey(): ByteArray {
        // Created once per store and kept in the encrypted prefs as Base64url. Every object key
        // and guest key on this device is wrapped with it.
        val s = sp.getString("e2ee_master_key", null)
        // A stored master is reused as is. Changing it would make every wrapped key below
        // unreadable.
        if (s != null) return Crypto.base64UrlDecode(s)
        val k = Crypto.generateKey()
        sp.edit().putString("e2ee_master_key", Crypto.base64UrlEncode(k)).apply()
        return k
    }

    // The key of a number; creating (encrypting with the master) on first
    // request.
    fun getOrCreateObjectKey(numberId: Int): ByteArray {
        val s = sp.getString("e2ee_obj_$numberId", null)
        // Unlike getObjectKey, a stored value that fails to decrypt throws here instead of
        // returning null.
        if (s != null) return Crypto.decrypt(getOrCreateMasterKey(), s)
        val k = Crypto.generateKey()
        // The new key is stored wrapped, and the backup is marked stale because a key now exists
        // that no backup holds.
        sp.edit().putString("e2ee_obj_$numberId", Crypto.encrypt(getOrCreateMasterKey(), k)).apply()
        markBackupStale()
        return k
    }

    // The raw number key; null if not created or not decryptable.
    fun getObjectKey(numberId: Int): ByteArray? {
        // Returns null both when no key is stored and when decryption throws.
        val s = sp.getString("e2ee_obj_$numberId", null) ?: return null
        return try { Crypto.decrypt(getOrCreateMasterKey(), s) } catch (_: Exception) { null }
    }

    // Remove the number key together with its previous key and epoch.
    fun removeObjectKey(numberId: Int) {
        // Removes the current key, previous key and epoch together, so objectKeyEpoch starts again
        // at 1.
        sp.edit()
            .remove("e2ee_obj_$numberId").remove("e2ee_obj_prev_$numberId")
            .remove("e2ee_obj_epoch_$numberId")
            .apply()
    }

    // Counter of the epoch of a number's key: incremented when rotated.
    fun objectKeyEpoch(numberId: Int): Int = sp.getInt("e2ee_obj_epoch_$numberId", 1)

    // The previous key of a number; null if never rotated.
    fun getObjectKeyPrev(numberId: Int): ByteArray? {
        // Null until rotateObjectKey has run once for this number.
        val s = sp.getString("e2ee_obj_prev_$numberId", null) ?: return null
        return try { Crypto.decrypt(getOrCreateMasterKey(), s) } catch (_: Exception) { null }
    }

    // Rotate the number key: the old one goes into "prev", a new one
    // is created and encrypted with the master.
    fun rotateObjectKey(numberId: Int): ByteArray {
        // The master is fetched first so the new key and any previous key are wrapped with the
        // same master.
        val master = getOrCreateMasterKey()
        val old = sp.getString("e2ee_obj_$numberId", null)
        val fresh = Crypto.generateKey()
        val e = sp.edit()
            .putString("e2ee_obj_$numberId", Crypto.encrypt(master, fresh))
            .putInt("e2ee_obj_epoch_$numberId", objectKeyEpoch(numberId) + 1)
        // The previous wrapped string is moved as is, without decrypting it. With no current key,
        // no previous key is written.
        if (old != null) e.putString("e2ee_obj_prev_$numberId", old)
        e.apply()
        markBackupStale()
        return fresh
    }

    // Store the encrypted blob of a number; a null or blank blob clears it.
    fun setObjectCipher(numberId: Int, blob: String?) {
        // A blank blob removes the pref rather than storing an empty string.
        if (!blob.isNullOrBlank()) sp.edit().putString("e2ee_obj_blob_$numberId", blob).apply()
        else sp.edit().remove("e2ee_obj_blob_$numberId").apply()
    }

    /**
     * Returns the stored blob as it is, with no decryption here.
     */
    fun getObjectCipher(numberId: Int): String? = sp.getString("e2ee_obj_blob_$numberId", null)

    // ── local phone ───────────────────────────────────────────────────────

    // Save/read the local phone of a number
    fun setLocalPhone(numberId: Int, phone: String?) {
        // A blank phone removes the pref, so getLocalPhone returns null.
        if (!phone.isNullOrBlank()) sp.edit().putString("local_phone_$numberId", phone).apply()
        else sp.edit().remove("local_phone_$numberId").apply()
    }

    fun getLocalPhone(numberId: Int): String? = sp.getString("local_phone_$numberId", null)

    // ── local webhook of the number ───────────────────────────────────────────

    // The number's webhook: URL and secret, stored locally. A null or blank
    // value clears the stored one.
    fun setLocalWebhook(numberId: Int, url: String?, secret: String?) {
        // URL and secret are set or removed independently in one editor. A blank secret with a
        // valid URL keeps the URL.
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
        // Overwrites any pin already stored for this ref, unlike pinOrgPub, which keeps the first
        // value.
        sp.edit().putString("press_pub_${kref(host, keyId)}", pubB64).apply()
    }

    // Known signing key of an organisation, by host and orgId. Setting it also
    // updates the cached pubs of all keys bound to that organisation; a null
    // or blank value clears it.
    fun setOrgKnownPub(host: String, orgId: Int, pubB64: String?) {
        // Org ids ≤ 0 are ignored, matching rememberOrg and getKnownOrgs.
        if (orgId <= 0) return
        // Stored as "<orgId>@<host>", so the same org id on two hosts keeps two pins.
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
        // Stored as an Int, which setOrgKnownPub compares against orgId when updating org pins.
        sp.edit().putInt("key_org_${kref(host, keyId)}", orgId).apply()
    }

    /**
     * 0 means the key is not bound to any org.
     */
    fun getKeyOrg(host: String, keyId: Int): Int = sp.getInt("key_org_${kref(host, keyId)}", 0)

    fun getOrgKnownPub(host: String, orgId: Int): String? =
        sp.getString("org_known_pub_$orgId@$host", null)

    /**
     * Stores one pending verification under id, with key id, number and action. The ok flag is not
     * set here: acceptPressVerifiedCall must set it before takePressVerified will return the
     * entry.
     */
    @Synchronized
    fun putPressVerified(id: String, keyId: Int, num: Int, action: String) {
        val now = System.currentTimeMillis()
        val m = runCatching {
            val raw = JSONObject(sp.getString("press_verified", "{}") ?: "{}")
            val out = JSONObject()
            for (k in raw.keys()) {
                val o = raw.optJSONObject(k) ?: continue
                // While loading, entries older than one hour are dropped, so the map never grows
                // without bound.
                if (now - o.optLong("t") < 60 * 60 * 1000L) out.put(k, o)
            }
            out
        }.getOrElse { JSONObject() }
        // A second put for the same id replaces the first and resets both time and ok.
        m.put(id, JSONObject().put("k", keyId).put("n", num).put("a", action)
            .put("t", now))
        sp.edit().putString("press_verified", m.toString()).apply()
    }

    @Synchronized
    fun takePressVerified(id: String): Triple<Int, Int, String>? {
        val m = runCatching { JSONObject(sp.getString("press_verified", "{}") ?: "{}") }.getOrNull()
            ?: return null
        val o = m.optJSONObject(id) ?: return null
        // An entry that was not accepted is left in place and yields null.
        if (!o.optBoolean("ok")) return null
        m.remove(id)
        sp.edit().putString("press_verified", m.toString()).apply()
        // The entry is removed even when too old, so an expired verification can be taken at most
        // once. Four minutes is the limit.
        if (System.currentTimeMillis() - o.optLong("t") >= 4 * 60 * 1000L) return null
        return Triple(o.optInt("k"), o.optInt("n"), o.optString("a"))
    }

    @Synchronized
    fun acceptPressVerifiedCall(callId: String): String? {
        val m = runCatching { JSONObject(sp.getString("press_verified", "{}") ?: "{}") }.getOrNull() ?: return null
        // Ids are matched by the "|<callId>" suffix; with several matches only the first in key
        // order is accepted.
        val id = m.keys().asSequence().firstOrNull { it.endsWith("|$callId") } ?: return null
        m.getJSONObject(id).put("ok", true)
        sp.edit().putString("press_verified", m.toString()).apply()
        // Returns the part of the id before "|<callId>", the same value pressVerifiedHost returns.
        return id.removeSuffix("|$callId")
    }

    // Which host verified the ring press for this call.
    @Synchronized fun pressVerifiedHost(callId: String): String? = runCatching {
        // Parse errors give null, just like an unknown call id.
        val m = JSONObject(sp.getString("press_verified", "{}") ?: "{}")
        m.keys().asSequence().firstOrNull { it.endsWith("|$callId") }
            ?.removeSuffix("|$callId")
    }.getOrNull()

    // Drops the local verification record of this call only; other verified
    // calls are untouched.
    @Synchronized fun dropPressVerifiedCall(callId: String) {
        val m = runCatching {
            JSONObject(sp.getString("press_verified", "{}") ?: "{}")
        }.getOrElse { return }
        // All entries for this call are removed, even if several ids share the suffix.
        val doomed = m.keys().asSequence().filter { it.endsWith("|$callId") }.toList()
        if (doomed.isEmpty()) return
        doomed.forEach { m.remove(it) }
        sp.edit().putString("press_verified", m.toString()).apply()
    }

    // Organization root public key: pinned on first contact (TOFU); an
    // existing pin is never overwritten.
    fun pinOrgPub(host: String, keyId: Int, pubB64: String) {
        val k = "org_pub_${kref(host, keyId)}"
        // Trust on first use: a later, different key for the same ref is ignored.
        // setVouchedSignPub and moveKeyRef can still change the stored value.
        if (sp.getString(k, null) == null) sp.edit().putString(k, pubB64).apply()
    }
    fun getOrgPub(host: String, keyId: Int): String? =
        sp.getString("org_pub_${kref(host, keyId)}", null)

    /** Rejects a press id already seen within the freshness window. */
    @Synchronized fun pressNonceFresh(id: String): Boolean {
        val now = System.currentTimeMillis()
        val freshWindow = 25L * 60 * 1000
        val seen = sp.getStringSet("press_nonces", emptySet()) ?: emptySet()
        // Each entry is "<ms>|<id>". Entries older than 25 minutes, or without a numeric time, are
        // pruned on every call.
        val kept = seen.filter { (it.substringBefore('|').toLongOrNull() ?: 0L) > now - freshWindow }
        // A repeat of a still-fresh id returns false and writes nothing.
        if (kept.any { it.substringAfter('|') == id }) return false
        // The new id is stored with the current time, and the pruned entries are dropped from the
        // store in the same write.
        sp.edit().putStringSet("press_nonces", kept.plus("$now|$id").toSet()).apply()
        return true
    }

    /** Current and previous object keys, whichever exist. */
    fun objectKeys(numberId: Int): List<ByteArray> =
        listOfNotNull(getObjectKey(numberId), getObjectKeyPrev(numberId))

    // Socket QR: per-lock owner secret, also written to the backup and read
    // back from it when missing locally.
    fun getSocketOwnerSecret(numId: Int): ByteArray? {
        // Falls back to backup_sock_secret_<id>.txt when the pref is missing, so a secret survives
        // loss of the encrypted prefs.
        val s = sp.getString("sock_secret_$numId", null)
            ?: readBackup("sock_secret_$numId") ?: return null
        // Invalid Base64 yields null, as if no secret were stored.
        return try { Base64.decode(s, Base64.NO_WRAP) } catch (e: Exception) { null }
    }
    /**
     * Stored as Base64 without line breaks, in both the pref and the backup file.
     */
    fun setSocketOwnerSecret(numId: Int, secret: ByteArray) {
        val v = Base64.encodeToString(secret, Base64.NO_WRAP)
        sp.edit().putString("sock_secret_$numId", v).apply()
        writeBackup("sock_secret_$numId", v)
    }
    /**
     * Creates a 32-byte random secret only when neither the store nor the backup has one, then
     * stores it in both.
     */
    fun getOrCreateSocketOwnerSecret(numId: Int): ByteArray =
        getSocketOwnerSecret(numId) ?: ByteArray(32).also {
            SecureRandom().nextBytes(it)
            setSocketOwnerSecret(numId, it)
        }
    fun removeSocketOwnerSecret(numId: Int) {
        sp.edit().remove("sock_secret_$numId").apply()
        // The pushed flag goes with the secret, so a new secret must be pushed again before
        // wasSockCredsPushed is true.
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
        // The per-lock map is keyed by guest id as a string. Unreadable JSON is treated as empty.
        val map = runCatching { JSONObject(sp.getString("blerev_$lockDid", "{}") ?: "{}") }.getOrDefault(JSONObject())
        val old = map.optJSONObject(r.guestId.toString())
        // A record only replaces one with a strictly higher version. An equal or lower version
        // returns false and writes nothing.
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
            // Non-numeric keys are skipped. A signature that fails to decode becomes an empty
            // array instead of failing the whole list.
            BleRevRec(k.toIntOrNull() ?: return@mapNotNull null, o.optInt("v"), o.optInt("r") == 1,
                runCatching { Base64.decode(o.optString("s"), Base64.NO_WRAP) }.getOrDefault(ByteArray(0)))
        }.toList()
    }
    // Entries not yet confirmed written onto THIS bridge's lock.
    fun pendingBleRevokes(lockDid: Int): List<BleRevRec> {
        val done = runCatching { JSONObject(sp.getString("blerevdone_$lockDid", "{}") ?: "{}") }.getOrDefault(JSONObject())
        // Example: with revocation version 5 and a done value of 4, the record is pending. After
        // markBleRevokeWritten(…, 5) it no longer is.
        return getBleRevokes(lockDid).filter { it.version > done.optInt(it.guestId.toString(), 0) }
    }
    @Synchronized fun markBleRevokeWritten(lockDid: Int, guestId: Int, version: Int) {
        val done = runCatching { JSONObject(sp.getString("blerevdone_$lockDid", "{}") ?: "{}") }.getOrDefault(JSONObject())
        // The done version never goes down, so a late confirmation of an older write cannot make a
        // newer record pending again.
        if (done.optInt(guestId.toString(), 0) >= version) return
        sp.edit().putString("blerevdone_$lockDid", done.put(guestId.toString(), version).toString()).apply()
    }
    /** Strictly increasing BLE-revocation version per lock, never below the
     *  current Unix time in seconds. */
    @Synchronized fun nextBleRevokeVersion(lockDid: Int): Int {
        val seed = (System.currentTimeMillis() / 1000L).toInt()
        // Example: stored 100 and now 1 700 000 000 s gives 1 700 000 000. A second call in the
        // same second gives 1 700 000 001, so values keep rising even across reinstalls.
        val v = max(sp.getInt("blerevver_$lockDid", 0) + 1, seed)
        sp.edit().putInt("blerevver_$lockDid", v).apply()
        return v
    }

    /** Strictly increasing revocation version per lock, never below the
     *  current Unix time in seconds. */
    @Synchronized fun nextRevokeVersion(numId: Int): Int {
        // Same rule as nextBleRevokeVersion, kept under its own revver_<numId> pref.
        val seed = (System.currentTimeMillis() / 1000L).toInt()
        val v = max(sp.getInt("revver_$numId", 0) + 1, seed)
        sp.edit().putInt("revver_$numId", v).apply()
        return v
    }

    // ── Socket-QR revocation ─────────────────────────────────────────────────
    // Revoke records stored together with the host they belong to.
    @Synchronized fun putSocketRevoke(host: String, numberId: Int, message: JSONObject) {
        // Read without a try, so a corrupt stored value throws to the caller instead of being
        // silently replaced.
        val all = JSONObject(sp.getString("socket_revoke_records", "{}") ?: "{}")
        // Keyed by host, lock number and guest id, so storing the same
        // revocation again replaces the earlier record.
        all.put("$host:$numberId:${message.getInt("guest_id")}",
            JSONObject().put("host", host).put("message", message))
        // commit is used so a failed write is seen. The exception tells the caller the revocation
        // is not stored.
        if (!sp.edit().putString("socket_revoke_records", all.toString()).commit()) {
            throw IllegalStateException("Cannot persist socket revocation")
        }
    }
    /**
     * Returns the stored messages for one host, in key order. Records of other hosts are skipped.
     */
    @Synchronized fun getSocketRevokes(host: String): List<JSONObject> {
        val all = JSONObject(sp.getString("socket_revoke_records", "{}") ?: "{}")
        return all.keys().asSequence().map { all.getJSONObject(it) }
            .filter { it.optString("host") == host }.map { it.getJSONObject("message") }.toList()
    }

    // ── Incoming E2EE ──────────────────────────────────────────────
    // Socket-QR credentials received as a guest, raw JSON map keyed by numberId.
    fun saveIncomingSocketRaw(localKeyId: Int, obj: JSONObject?) {
        // Null or an empty object removes the pref, so getIncomingSocketCred returns null for
        // every number.
        if (obj == null || obj.length() == 0) sp.edit().remove("incoming_sock_$localKeyId").apply()
        else sp.edit().putString("incoming_sock_$localKeyId", obj.toString()).apply()
    }
    fun getIncomingSocketCred(localKeyId: Int, numId: Int): GuestSocketCred? {
        val s = sp.getString("incoming_sock_$localKeyId", null) ?: return null
        return try {
            // The entry for a number must carry token, sig and gkey in Base64. A missing or
            // invalid field gives null.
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
        // The share key is stored wrapped with the master key under the key's kref, so key renames
        // carry it along.
        val m = getOrCreateMasterKey()
        sp.edit().putString("e2ee_guest_${kref(host, keyId)}", Crypto.encrypt(m, key)).apply()
    }
    /**
     * A stored value that fails to decrypt gives null, like a missing one.
     */
    fun getKeyGuestKey(host: String, keyId: Int): ByteArray? {
        val v = sp.getString("e2ee_guest_${kref(host, keyId)}", null) ?: return null
        return try { Crypto.decrypt(getOrCreateMasterKey(), v) } catch (e: Exception) { null }
    }
    // Drops this key's guest share key.
    fun removeKeyGuestKey(host: String, keyId: Int) {
        sp.edit().remove("e2ee_guest_${kref(host, keyId)}").apply()
    }
    // Incoming guest share key, wrapped under the master key.
    fun setIncomingGuestKGuest(localKeyId: Int, key: ByteArray) {
        // Guest-side share key, indexed by local key id rather than by kref. removeGuestKey clears
        // it through guestKeyPrefixes.
        val m = getOrCreateMasterKey()
        sp.edit().putString("e2ee_in_guest_$localKeyId", Crypto.encrypt(m, key)).apply()
    }
    /**
     * null when missing or unreadable.
     */
    fun getIncomingGuestKGuest(localKeyId: Int): ByteArray? {
        val v = sp.getString("e2ee_in_guest_$localKeyId", null) ?: return null
        return try { Crypto.decrypt(getOrCreateMasterKey(), v) } catch (e: Exception) { null }
    }

    /**
     * The public half is stored plain and the private half wrapped with the master key, in one
     * apply.
     */
    fun setDelegatePair(localKeyId: Int, pubB64: String, privB64: String) {
        val mk = getOrCreateMasterKey()
        sp.edit()
            .putString("dlg_pub_$localKeyId", pubB64)
            .putString("dlg_priv_$localKeyId", Crypto.encryptString(mk, privB64))
            .apply()
    }
    fun getDelegatePub(localKeyId: Int): String? = sp.getString("dlg_pub_$localKeyId", null)
    /**
     * null when missing or unreadable.
     */
    fun getDelegatePriv(localKeyId: Int): String? {
        val enc = sp.getString("dlg_priv_$localKeyId", null) ?: return null
        return try { Crypto.decryptString(getOrCreateMasterKey(), enc) } catch (e: Exception) { null }
    }
    /**
     * Links a local guest key to a share group. The group's key pair is stored by setSharePair
     * under that name.
     */
    fun setGuestKeyGrp(localKeyId: Int, grp: String) {
        sp.edit().putString("share_grp_$localKeyId", grp).apply()
    }
    fun getGuestKeyGrp(localKeyId: Int): String? = sp.getString("share_grp_$localKeyId", null)
    /**
     * Same layout as setDelegatePair: public key plain, private key wrapped with the master key.
     */
    fun setSharePair(grp: String, pubB64: String, privB64: String) {
        sp.edit()
            .putString("share_pub_$grp", pubB64)
            .putString("share_priv_$grp", Crypto.encryptString(getOrCreateMasterKey(), privB64))
            .apply()
    }
    fun getSharePub(grp: String): String? = sp.getString("share_pub_$grp", null)
    /**
     * null when missing or unreadable.
     */
    fun getSharePriv(grp: String): String? {
        val enc = sp.getString("share_priv_$grp", null) ?: return null
        return try { Crypto.decryptString(getOrCreateMasterKey(), enc) } catch (e: Exception) { null }
    }

    // Recently-seen encrypted messages (last 100 hashes); true if already seen.
    @Synchronized
    fun seenMessage(cipher: String): Boolean {
        // Only a 12-byte hash of the message is kept, so the stored list holds no message content.
        val h = msgHash(cipher)
        // Stored as a comma-joined list. Blank items from an empty value are filtered out.
        val seen = (sp.getString("msg_seen", "") ?: "").split(',').filter { it.isNotBlank() }
        if (h in seen) return true
        // Keeps the newest 100 hashes. A message seen more than 100 messages ago counts as new
        // again.
        sp.edit().putString("msg_seen", (seen + h).takeLast(100).joinToString(",")).apply()
        return false
    }

    // Passwords journal: returns the ids not yet recorded for this host and records them.
    @Synchronized
    fun passJournalNew(host: String, ids: List<Int>): Set<Int> {
        // One list per host, so the same id on two hosts is tracked separately.
        val k = "pass_journal_$host"
        val seen = (sp.getString(k, "") ?: "").split(',').mapNotNull { it.toIntOrNull() }
        // Example: with 1,2 recorded, ids [2,3,3] return {3}, and the stored list becomes 1,2,3.
        val fresh = ids.filter { it !in seen }.toSet()
        if (fresh.isNotEmpty()) {
            // Only the newest 500 ids are kept. Nothing is written when every id was already
            // known.
            sp.edit().putString(k, (seen + fresh).takeLast(500).joinToString(",")).apply()
        }
        return fresh
    }

    /**
     * Share group metadata; the getters turn blank values into null.
     */
    fun setShareFrom(grp: String, name: String) { sp.edit().putString("share_from_$grp", name).apply() }
    fun getShareFrom(grp: String): String? = sp.getString("share_from_$grp", null)?.ifBlank { null }
    fun setPassedName(grp: String, name: String) { sp.edit().putString("passed_name_$grp", name).apply() }
    fun getPassedName(grp: String): String? = sp.getString("passed_name_$grp", null)?.ifBlank { null }
    /**
     * Stored and returned as given; blank values are not turned into null here.
     */
    fun setPassedWk(grp: String, wk: String) { sp.edit().putString("passed_wk_$grp", wk).apply() }
    fun getPassedWk(grp: String): String? = sp.getString("passed_wk_$grp", null)
    fun setShareWk(grp: String, wk: String) { sp.edit().putString("share_wk_$grp", wk).apply() }
    fun getShareWk(grp: String): String? = sp.getString("share_wk_$grp", null)

    /**
     * Stored per local key. removeGuestKey clears it through the "dlg_depth_" prefix.
     */
    fun setIncomingDepth(localKeyId: Int, depth: Int) {
        sp.edit().putInt("dlg_depth_$localKeyId", depth).apply()
    }
    fun getIncomingDepth(localKeyId: Int): Int = sp.getInt("dlg_depth_$localKeyId", 0)
    /**
     * Current object key for a guest key and number, wrapped with the master key.
     */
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
        // Previous guest object key, also wrapped. setIncomingObjectKey does not move the current
        // key here; callers do that.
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

    /**
     * A blank text removes the pref, so "" is returned both when cleared and when never set.
     */
    fun setIncomingWelcome(localKeyId: Int, text: String) {
        if (text.isBlank()) sp.edit().remove("e2ee_in_welcome_$localKeyId").apply()
        else sp.edit().putString("e2ee_in_welcome_$localKeyId", text).apply()
    }
    fun getIncomingWelcome(localKeyId: Int): String =
        sp.getString("e2ee_in_welcome_$localKeyId", "") ?: ""

    /**
     * Stored without parsing. getIncomingTemplateJson returns null for invalid JSON.
     */
    fun setIncomingTemplate(localKeyId: Int, numberId: Int, json: String) {
        sp.edit().putString("e2ee_in_tpl_${localKeyId}_$numberId", json).apply()
    }
    fun getIncomingTemplateJson(localKeyId: Int, numberId: Int): org.json.JSONObject? {
        val raw = sp.getString("e2ee_in_tpl_${localKeyId}_$numberId", null) ?: return null
        return try { org.json.JSONObject(raw) } catch (e: Exception) { null }
    }
    /**
     * Owner template for a guest number. Reading parses it with parseGuestTemplate and gives null
     * on any error.
     */
    fun setIncomingOwnerTemplate(localKeyId: Int, numberId: Int, json: String) {
        sp.edit().putString("e2ee_in_tplo_${localKeyId}_$numberId", json).apply()
    }
    fun getIncomingOwnerTemplate(localKeyId: Int, numberId: Int): GuestTemplate? {
        val raw = sp.getString("e2ee_in_tplo_${localKeyId}_$numberId", null) ?: return null
        return runCatching { parseGuestTemplate(org.json.JSONObject(raw)) }.getOrNull()
    }

    // Raw guest template JSON for a key's number.
    fun getGuestTemplateRaw(host: String, keyId: Int, numId: Int): org.json.JSONObject? =
        guestTemplatesJson().optJSONObject(gtKey(kref(host, keyId), numId))

    // Custom object order. An empty list removes it.
    fun getObjectOrder(): List<Int> {
        // Entries that are not numbers are skipped. A missing pref gives an empty list.
        val raw = sp.getString("object_order", null) ?: return emptyList()
        return raw.split(",").mapNotNull { it.trim().toIntOrNull() }
    }
    /**
     * An empty list removes the pref, so getObjectOrder cannot tell cleared from never set.
     */
    fun setObjectOrder(ids: List<Int>) {
        if (ids.isEmpty()) sp.edit().remove("object_order").apply()
        else sp.edit().putString("object_order", ids.joinToString(",")).apply()
    }
    // Custom order for the "All" list's key+action entries. An empty list removes it.
    fun getActionOrder(): List<String> {
        // Entries are trimmed and blanks dropped, so "h1, ,g2n3" reads as [h1, g2n3].
        val raw = sp.getString("all_action_order", null) ?: return emptyList()
        return raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    }
    /**
     * An empty list removes all_action_order. migrate then rebuilds it from object_order and
     * guest_action_order on the next init.
     */
    fun setActionOrder(keys: List<String>) {
        if (keys.isEmpty()) sp.edit().remove("all_action_order").apply()
        else sp.edit().putString("all_action_order", keys.joinToString(",")).apply()
    }
    /** Welcome text stored for a key (empty = none). */
    fun getKeyWelcome(host: String, keyId: Int): String =
        sp.getString("welcome_k" + kref(host, keyId), "") ?: ""

    /**
     * Pref name for the crash flag read and written by the crashed property and markCrashedSync.
     */
    private const val CRASHED = "crashed"

    /**
     * Blank text removes the welcome pref. The name follows the "welcome_k" pattern that
     * moveKeyRef renames.
     */
    fun setKeyWelcome(host: String, keyId: Int, text: String) {
        if (text.isBlank()) sp.edit().remove("welcome_k${kref(host, keyId)}").apply()
        else sp.edit().putString("welcome_k${kref(host, keyId)}", text).apply()
    }

    /**
     * Defaults to true, so guests may stream a number until this is set to false.
     */
    fun getAllowGuestStream(host: String, keyId: Int, numberId: Int): Boolean {
        return sp.getBoolean("stream_allow_${kref(host, keyId)}_$numberId", true)
    }

    fun setAllowGuestStream(host: String, keyId: Int, numberId: Int, allow: Boolean) {
        sp.edit().putBoolean("stream_allow_${kref(host, keyId)}_$numberId", allow).apply()
    }

    /**
     * Number ids are stored as strings; non-numeric ones are dropped.
     */
    fun getIncomingStreamsAllowed(localKeyId: Int): Set<Int> =
        (sp.getStringSet("streams_in_$localKeyId", emptySet()) ?: emptySet()).mapNotNull { it.toIntOrNull() }.toSet()

    /**
     * The whole set is replaced; an empty set is stored, not removed.
     */
    fun setIncomingStreamsAllowed(localKeyId: Int, allowed: Set<Int>) {
        sp.edit().putStringSet("streams_in_$localKeyId", allowed.map { it.toString() }.toSet()).apply()
    }

    /**
     * Each field has its own default, so a number with no settings gets a disabled config with
     * interval 5 s, shown on "call", content type "jpeg".
     */
    fun getSnapshot(numberId: Int): SnapshotConfig {
        return SnapshotConfig(
            sp.getBoolean("snap_on_$numberId", false),
            sp.getString("snap_url_$numberId", "") ?: "",
            sp.getString("snap_auth_$numberId", "none") ?: "none",
            sp.getString("snap_val_$numberId", "") ?: "",
            sp.getString("snap_hdr_$numberId", "") ?: "",
            sp.getInt("snap_int_$numberId", 5),
            sp.getString("snap_when_$numberId", "call") ?: "call",
            sp.getString("snap_ct_$numberId", "jpeg") ?: "jpeg",
        )
    }

    /**
     * All eight fields are written together in one apply.
     */
    fun setSnapshot(numberId: Int, c: SnapshotConfig) {
        sp.edit()
            .putBoolean("snap_on_$numberId", c.enabled)
            .putString("snap_url_$numberId", c.url)
            .putString("snap_auth_$numberId", c.authType)
            .putString("snap_val_$numberId", c.authValue)
            .putString("snap_hdr_$numberId", c.authHeader)
            .putInt("snap_int_$numberId", c.intervalSec)
            .putString("snap_when_$numberId", c.showWhen)
            .putString("snap_ct_$numberId", c.contentType)
            .apply()
    }

    fun getIncomingSnapshot(localKeyId: Int, numberId: Int): SnapshotConfig? {
        val k = "snap_in_${localKeyId}_$numberId"
        // A stored URL is taken to mean the config was stored. Without one the result is null,
        // even if other fields exist.
        if (!sp.contains("${k}_url")) return null
        return SnapshotConfig(
            sp.getBoolean("${k}_on", false),
            sp.getString("${k}_url", "") ?: "",
            sp.getString("${k}_auth", "none") ?: "none",
            sp.getString("${k}_val", "") ?: "",
            sp.getString("${k}_hdr", "") ?: "",
            sp.getInt("${k}_int", 5),
            sp.getString("${k}_when", "call") ?: "call",
            sp.getString("${k}_ct", "jpeg") ?: "jpeg",
        )
    }

    fun getIncomingSnapshotIds(localKeyId: Int): List<Int> {
        val prefix = "snap_in_${localKeyId}_"
        // Number ids come from names matching "snap_in_<localKeyId>_<n>_url".
        return sp.all.keys.filter { it.startsWith(prefix) && it.endsWith("_url") }
            .mapNotNull { it.removePrefix(prefix).removeSuffix("_url").toIntOrNull() }
    }

    fun setIncomingSnapshot(localKeyId: Int, numberId: Int, c: SnapshotConfig?) {
        val k = "snap_in_${localKeyId}_$numberId"
        val ed = sp.edit()
        // null removes all eight prefs for that number. A config writes all eight.
        if (c == null) listOf("_on", "_url", "_auth", "_val", "_hdr", "_int", "_when", "_ct").forEach { ed.remove(k + it) }
        else ed.putBoolean("${k}_on", c.enabled).putString("${k}_url", c.url).putString("${k}_auth", c.authType)
            .putString("${k}_val", c.authValue).putString("${k}_hdr", c.authHeader).putInt("${k}_int", c.intervalSec)
            .putString("${k}_when", c.showWhen).putString("${k}_ct", c.contentType)
        ed.apply()
    }

    // Pending bundle rebuilds, stored as kref entries of the form "keyId@host".
    fun markBundleNeedsRebuild(host: String, keyId: Int) {
        // Stores the kref string. pendingBundleRebuilds parses it back and moveKeyRef renames it
        // on key moves.
        val set = (sp.getStringSet("bundle_retry", emptySet()) ?: emptySet()).toMutableSet()
        set.add(kref(host, keyId))
        sp.edit().putStringSet("bundle_retry", set).apply()
    }

    /**
     * Writes the set back even when the ref was not in it.
     */
    fun clearBundleRebuild(host: String, keyId: Int) {
        val set = (sp.getStringSet("bundle_retry", emptySet()) ?: emptySet()).toMutableSet()
        set.remove(kref(host, keyId))
        sp.edit().putStringSet("bundle_retry", set).apply()
    }

    fun pendingBundleRebuilds(): List<Pair<String?, Int>> =
        (sp.getStringSet("bundle_retry", emptySet()) ?: emptySet()).mapNotNull { s ->
            val keyId = s.substringBefore('@').toIntOrNull() ?: return@mapNotNull null
            val host = s.substringAfter('@', "").ifBlank { null }
            host to keyId
        }

    /**
     * Flag in the secure store. The setter applies asynchronously; markCrashedSync is the blocking
     * version.
     */
    var crashed: Boolean
        get() = sp.getBoolean(CRASHED, false)
        set(v) {
            sp.edit().putBoolean(CRASHED, v).apply()
        }

    /**
     * commit blocks until the flag is on disk, for use just before the process may die.
     */
    fun markCrashedSync() {
        sp.edit().putBoolean(CRASHED, true).commit()
    }

    // --- BLE objects ---
    // Entries without a stored secret are skipped.
    @get:JvmName("bleObjectsList") val bleObjects: List<BleObject> get() = getBleObjects()
    /**
     * Reads the store, falls back to backup_ble_objects.txt, and finally to an empty list. A parse
     * error anywhere gives an empty list.
     */
    fun getBleObjects(): List<com.calvovik.app.data.BleObject> {
        val raw = sp.getString("ble_objects", null) ?: readBackup("ble_objects") ?: "[]"
        return try {
            val arr = org.json.JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.getJSONObject(i)
                val secret = o.optString("secret", "")
                // Entries with an empty secret are skipped. The rest have their secret
                // Base64-decoded into ownerSecret.
                if (secret.isEmpty()) return@mapNotNull null
                com.calvovik.app.data.BleObject(
                    id = o.getInt("id"), label = o.optString("label", ""),
                    ownerSecret = android.util.Base64.decode(secret, android.util.Base64.NO_WRAP),
                    ownerDeviceId = o.optInt("did", 0), counter = o.optLong("ctr", 0),
                    rssiThreshold = o.optInt("rssi", -70),
                    lastSeenAt = o.optLong("seen", 0), lastSeenRssi = o.optInt("seen_rssi", 0) )
            }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Writes the full list and replaces what is stored. The secret is Base64-encoded without line
     * breaks.
     */
    fun saveBleObjects(list: List<com.calvovik.app.data.BleObject>) {
        val arr = org.json.JSONArray()
        list.forEach {
            arr.put(org.json.JSONObject()
                .put("id", it.id).put("label", it.label)
                .put("secret", android.util.Base64.encodeToString(it.ownerSecret, android.util.Base64.NO_WRAP))
                .put("did", it.ownerDeviceId).put("ctr", it.counter).put("rssi", it.rssiThreshold)
                .put("seen", it.lastSeenAt).put("seen_rssi", it.lastSeenRssi) )
        }
        val json = arr.toString()
        // A failing commit is swallowed, and the backup file below is still written.
        try { sp.edit().putString("ble_objects", json).commit() } catch (e: Exception) {}
        writeBackup("ble_objects", json)
    }

    // Host numbers stored as JSON, falling back to the backup copy when the pref is missing.
    fun getHostNumbers(): List<com.calvovik.app.data.HostNumberInfo> {
        // Host numbers are read from the store, then backup_host_numbers.txt, then an empty list.
        // Any parse error, including an entry without id, gives an empty list.
        val raw = sp.getString("host_numbers", null) ?: readBackup("host_numbers") ?: "[]"
        return try {
            val arr = org.json.JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A blank host is read as the current server host.
                val host = o.optString("host").ifBlank { getServerHost() }
                com.calvovik.app.data.HostNumberInfo(
                    host = host,
                    id = o.getInt("id"), phone = o.optString("phone", ""), label = o.optString("label", ""),
                    type = o.optString("type", "call"),
                    radius = o.optInt("radius", 80),
                    geoAvailable = o.optBoolean("geo", true),
                    wifiAvailable = o.optBoolean("wifi", true),
                    wifiMinMatch = o.optInt("wifiMin", 5),
                    shareLat = if (o.has("lat")) o.getDouble("lat") else null,
                    shareLon = if (o.has("lon")) o.getDouble("lon") else null,
                    hasAvatar = o.optBoolean("avatar", false),
                    webhookMode = if (o.has("whMode")) o.getString("whMode") else null,
                    webhookUrl = if (o.has("whUrl")) o.getString("whUrl") else null,
                    webhookSecret = if (o.has("whSec")) o.getString("whSec") else null,
                    deviceId = if (o.has("did")) o.getInt("did") else null,
                )
            }
        } catch (e: Exception) { emptyList() }
    }

    fun saveHostNumbers(list: List<HostNumberInfo>) {
        val arr = JSONArray()
        list.forEach { n ->
            arr.put(JSONObject().put("host", n.host).put("id", n.id).put("phone", n.phone).put("label", n.label)
                .put("type", n.type).put("radius", n.radius).put("geo", n.geoAvailable).put("wifi", n.wifiAvailable)
                .put("wifiMin", n.wifiMinMatch).put("avatar", n.hasAvatar)
                .apply { n.shareLat?.let { put("lat", it) }; n.shareLon?.let { put("lon", it) } }
                .apply { n.webhookMode?.let { put("whMode", it) }; n.webhookUrl?.let { put("whUrl", it) }; n.webhookSecret?.let { put("whSec", it) } }
                .apply { n.deviceId?.let { put("did", it) } })
        }
        // The JSON is built once and used for both the pref and the backup, so the two hold the
        // same text.
        val s = arr.toString()
        // A failed write is ignored; the backup below is written either way.
        try { sp.edit(commit = true) { putString("host_numbers", s) } } catch (e: Exception) {}
        writeBackup("host_numbers", s)
    }

    // --- BLE objects ---
    fun addBleObject(label: String, secret: ByteArray, deviceId: Int): Int {
        val list = getBleObjects().toMutableList()
        // New id is one above the current highest. Example: ids [1,3] give 4; after 3 is removed,
        // the next add gives 2.
        val id = (list.maxOfOrNull { it.id } ?: 0) + 1
        list.add(BleObject(id, label, secret, deviceId)); saveBleObjects(list); return id
    }
    // Last touch time per object key; touches without an rssi are throttled to one per 30 s.
    private val bleTouchedAt = ConcurrentHashMap<String, Long>()
    /**
     * Records when and how strongly an owned BLE object was seen and returns the updated object.
     * It returns null if the object is unknown or the call was throttled.
     */
    @Synchronized fun touchBleObject(id: Int, at: Long, rssi: Int?): BleObject? {
        val gk = "o$id"
        // Example: with a last touch at 10 000 ms, a call at 25 000 ms without rssi returns null.
        // One at 41 000 ms writes. Calls with rssi are never throttled.
        if (rssi == null && (at - (bleTouchedAt[gk] ?: 0L)) < 30_000) return null
        val list = getBleObjects().toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        if (idx < 0) return null
        // rssi null: refresh lastSeen only and keep the last measured rssi.
        val nb = list[idx].let { if (rssi != null) it.copy(lastSeenAt = at, lastSeenRssi = rssi) else it.copy(lastSeenAt = at) }
        // bleTouchedAt is in memory only, so the first touch after a restart always writes.
        list[idx] = nb; saveBleObjects(list); bleTouchedAt[gk] = at; return nb
    }

    /**
     * Guest version of touchBleObject. The throttle key "g<localKeyId>:<bleId>" keeps it apart
     * from owned objects' "o<id>" keys.
     */
    @Synchronized fun touchIncomingBleObject(localKeyId: Int, bleId: Int, at: Long, rssi: Int?): GuestBleObject? {
        val gk = "g$localKeyId:$bleId"
        // Same 30 s limit as for owned objects, applied only when rssi is null.
        if (rssi == null && (at - (bleTouchedAt[gk] ?: 0L)) < 30_000) return null
        val list = getIncomingBleObjects(localKeyId).toMutableList()
        val idx = list.indexOfFirst { it.bleId == bleId }
        if (idx < 0) return null
        val nb = list[idx].let { if (rssi != null) it.copy(lastSeenAt = at, lastSeenRssi = rssi) else it.copy(lastSeenAt = at) }
        list[idx] = nb; saveIncomingBleObjects(localKeyId, list); bleTouchedAt[gk] = at; return nb
    }

    @Synchronized fun updateBleObject(o: BleObject) = run {
        // Replaces the object with the same id, or appends it when none matches.
        val l = getBleObjects().toMutableList(); val i = l.indexOfFirst { it.id == o.id }; if (i >= 0) l[i] = o else l.add(o); saveBleObjects(l)
    }
    /**
     * Also removes the object's template and stores 0 as its auto-fire time, so a later object
     * reusing the id starts fresh.
     */
    fun removeBleObject(id: Int) { saveBleObjects(getBleObjects().filterNot { it.id == id }); removeBleTemplate(id); setBleAutoFireAt(id, 0) }

    /**
     * Unreadable or missing JSON gives an empty object, so the next save replaces it.
     */
    private fun bleTemplatesJson(): JSONObject = sp.getString("ble_templates", null)?.let { runCatching { JSONObject(it) }.getOrDefault(JSONObject()) } ?: JSONObject()
    fun getBleTemplateRaw(bleId: Int): JSONObject? = bleTemplatesJson().optJSONObject(bleId.toString())
    /**
     * Missing or unparsable templates give a default GuestTemplate, never null.
     */
    fun getBleTemplate(bleId: Int): GuestTemplate = getBleTemplateRaw(bleId)?.let(::parseGuestTemplate) ?: GuestTemplate()
    /**
     * Reads the current JSON, sets one entry and writes it back via the KTX edit helper, which
     * applies asynchronously.
     */
    fun saveBleTemplate(bleId: Int, t: GuestTemplate) =
        sp.edit { putString("ble_templates", bleTemplatesJson().apply { put(bleId.toString(), serializeGuestTemplate(t)) }.toString()) }
    /**
     * Removes one BLE template; other templates are kept.
     */
    fun removeBleTemplate(bleId: Int) =
        sp.edit { putString("ble_templates", bleTemplatesJson().apply { remove(bleId.toString()) }.toString()) }
    /**
     * Defaults to false. The name follows the "ble_share_" pattern, so it moves with key renames.
     */
    fun isBleSharedToKey(host: String, keyId: Int, bleId: Int): Boolean =
        sp.getBoolean("ble_share_${kref(host, keyId)}_$bleId", false)
    fun setBleSharedToKey(host: String, keyId: Int, bleId: Int, on: Boolean) =
        sp.edit { putBoolean("ble_share_${kref(host, keyId)}_$bleId", on) }
    /**
     * Lifetime in seconds for this key and BLE id; DEFAULT_BLE_TTL_SEC when nothing is stored.
     */
    fun getBleTokenTtl(host: String, keyId: Int, bleId: Int): Long =
        sp.getLong("ble_ttl_${kref(host, keyId)}_$bleId", DEFAULT_BLE_TTL_SEC)
    fun setBleTokenTtl(host: String, keyId: Int, bleId: Int, ttlSec: Long) =
        sp.edit { putLong("ble_ttl_${kref(host, keyId)}_$bleId", ttlSec) }

    // Random 16-byte hex id, created once and then kept.
    @Synchronized fun logUploadId(): String {
        // Returns the stored id without checking its format.
        sp.getString("log_upload_id", null)?.let { return it }
        // 16 random bytes become 32 hex characters.
        val v = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        sp.edit { putString("log_upload_id", v) }
        return v
    }

    /**
     * One string set per host for each kind of pairing; an empty set when none is stored.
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
    /**
     * Null until setPendingRotatedCipher stores a cipher for this number. Passing null removes it.
     */
    fun getPendingRotatedCipher(numberId: Int): String? = sp.getString("pending_rotated_cipher_$numberId", null)
    /**
     * Written with commit, so the rotated cipher is on disk before the rotation is acted on.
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
        // A stored non-zero id is returned. Otherwise allocBleGuestDid picks one.
        peekBleGuestDid(host, keyId).takeIf { it != 0 }?.let { return it }
        return allocBleGuestDid(host, keyId)
    }

  /** 16-бит случайный gid (1..65535), не совпадающий с уже выданными и отозванными. */
  @Synchronized
  private fun allocBleGuestDid(host: String, keyId: Int): Int {
    val k = "ble_guest_did_${kref(host, keyId)}"
    // Checked again inside the synchronized method, so two callers for the same key get the same
    // id.
    sp.getInt(k, 0).takeIf { it != 0 }?.let { return it }
    // The used set joins previously issued ids, ids stored in any ble_guest_did_* pref, and guest
    // ids in revocation records of every owned BLE object's lock.
    val used = ((sp.getStringSet("ble_gids_used", emptySet()) ?: emptySet())
      .mapNotNull { it.toIntOrNull() }).toMutableSet()
    // плюс gid, уже записанные в ключах ble_guest_did_*
    for ((pk, pv) in sp.all) if (pk.startsWith("ble_guest_did_") && pv is Int) used.add(pv)
    for (o in getBleObjects()) for (r in getBleRevokes(o.ownerDeviceId)) used.add(r.guestId)
    var id: Int
    // The loop stops retrying once the used set holds 65535 ids; in that case the last random pick
    // is kept even if taken.
    do { id = (1..65535).random() } while (id in used && used.size < 65535)
    used.add(id)
    // The new id is added to ble_gids_used. After resetBleGuestDid the same id is still counted as
    // used.
    sp.edit().putInt(k, id).putStringSet("ble_gids_used", used.map { it.toString() }.toSet()).apply()
    return id
  }

  /** Явный сброс выданного BLE gid. */
  fun resetBleGuestDid(host: String, keyId: Int) {
    // Removes only the key's stored id. ble_gids_used keeps the old id, so the next allocation
    // picks a different one.
    sp.edit().remove("ble_guest_did_${kref(host, keyId)}").apply()
  }

  // ── входящие BLE-объекты хоста (мульти-объект) ─────────────────────────────

  /** BLE-объекты, выпущенные мне. Хранятся на диске и переживают перезапуск. */
  fun getIncomingBleObjects(localKeyId: Int): List<com.calvovik.app.data.GuestBleObject> {
    // Guest-side BLE objects for one local key. A missing pref gives an empty list.
    val raw = sp.getString("incoming_ble_$localKeyId", null) ?: return emptyList()
    return try {
      val arr = JSONArray(raw)
      (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // kstate is optional. A blank or invalid value gives kState = null instead of failing the
        // entry.
        val kstr = o.optString("kstate").takeIf { it.isNotBlank() }
        // token, sig and gkey are required. A missing one throws, and the catch below turns the
        // whole list into an empty list.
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
    // An empty list removes the pref instead of storing "[]".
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
    // apply, unlike the owned BLE list, and with no backup file.
    sp.edit().putString("incoming_ble_$localKeyId", arr.toString()).apply()
  }

  /** Удалить BLE-объект по id */
  @Synchronized
  fun removeIncomingBleObject(localKeyId: Int, bleId: Int) {
    // Saving an empty result removes the key's pref.
    val updated = getIncomingBleObjects(localKeyId).filter { it.bleId != bleId }
    saveIncomingBleObjects(localKeyId, updated)
  }

  /** Ключ гостя поставлен на паузу. */
  fun isGuestKeyPaused(localKeyId: Int): Boolean = sp.getBoolean("guest_paused_$localKeyId", false)
  /**
   * Stored per local key. removeGuestKey clears it through the "guest_paused_" prefix.
   */
  fun setGuestKeyPaused(localKeyId: Int, paused: Boolean) = sp.edit().putBoolean("guest_paused_$localKeyId", paused).apply()

  /** Сохранить/обновить один BLE-объект (upsert по bleId) */
  @Synchronized
  fun upsertIncomingBleObject(o: com.calvovik.app.data.GuestBleObject) {
    val list = getIncomingBleObjects(o.localKeyId).toMutableList()
    val idx  = list.indexOfFirst { it.bleId == o.bleId }
    // Upserts by bleId within the object's own localKeyId list.
    if (idx >= 0) list[idx] = o else list.add(o)
    saveIncomingBleObjects(o.localKeyId, list)
  }

  // ── guest keys ─────────────────────────────────────────────────────────────

  @get:JvmName("guestKeysList") val guestKeys: List<GuestKey> get() = getGuestKeys()
  /**
   * Each entry needs "id" and "key". A missing host is read as "hub.example", and any parse error
   * gives an empty list.
   */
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

  /**
   * Writes the store and then the backup file. readBackup is used only when the pref is missing.
   */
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
    // A failed commit is swallowed; the backup write still runs.
    try { sp.edit().putString("guest_keys", raw).commit() } catch (e: Exception) {}
    // бэкап при каждом сохранении
    writeBackup("guest_keys", raw)
  }

  /** Добавить гостевой ключ; возвращает его локальный id. */
  fun addGuestKey(key: String, label: String, host: String = "hub.example"): Int {
    val list   = getGuestKeys().toMutableList()
    val exists = list.find { it.key == key }
    // Adding an existing key changes nothing, not even its label or host.
    if (exists != null) return exists.localId  // уже есть
    // id = max(наибольший id в списке, сохранённый seq) + 1, чтобы id не переиспользовался
    val localId = maxOf(list.maxOfOrNull { it.localId } ?: 0, sp.getInt("guest_local_seq", 0)) + 1
    // The sequence is committed before the list, so even if the list write fails the id is not
    // issued again. Example: ids 1,2 with seq 5 give 6.
    sp.edit().putInt("guest_local_seq", localId).commit()
    // A blank host is replaced with "hub.example".
    list.add(GuestKey(localId, key, label, host.ifBlank { "hub.example" }))
    saveGuestKeys(list)
    markBackupStale()
    return localId
  }

  /** Восстановить список гостей из объектов e2ee_in_obj_* на диске. */
  fun hydrateGuestsFromDisk(): List<GuestState> {
    // Builds a GuestState for each guest key that has at least one e2ee_in_obj_<localId>_<n> pref.
    // Keys with no such pref are skipped.
    val out = mutableListOf<GuestState>()
    val all = sp.all.keys
    for (h in getGuestKeys()) {
      val pref = "e2ee_in_obj_${h.localId}_"
      // Number ids come from the pref names' suffix and are sorted ascending.
      val dids = all.filter { it.startsWith(pref) }
        .mapNotNull { it.removePrefix(pref).toIntOrNull() }.sorted()
      if (dids.isEmpty()) continue
      out.add(GuestState(h.localId, h.hostLabel, ActionState.CONNECTING, dids.map { GuestNumberInfo(it, "?") }))
    }
    return out
  }

  private fun note(line: String) {
    try {
      // Logs only while HostService.instance is set. Any failure is swallowed, so logging cannot
      // break the caller.
      val svc = HostService.instance ?: return
      java.io.File(svc.filesDir, "host.log")
        .appendText("${java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US).format(java.util.Date())} $line\n")
    } catch (_: Throwable) {}
  }

    /**
     * Removes a guest key and then everything stored for it. That includes its per-guest prefs,
     * overrides, hidden flags, widget bindings, queued BLE fire events and avatar files, and the
     * key is marked processed.
     */
    fun removeGuestKey(localId: Int) {
        val guestKeys = getGuestKeys()
        val entry = guestKeys.firstOrNull { it.localId == localId }
        // The list is saved first, before any per-guest data is touched.
        guestKeys.filterNot { it.localId == localId }.let(::saveGuestKeys)
        // После записи перечитываем список; если ключ всё ещё в нём, стираем запись
        // и сохраняем отфильтрованный список повторно.
        val afterFirst = getGuestKeys()
        // If the re-read still contains the key, the pref is removed and the list saved again. The
        // result is written to host.log.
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
        // Only when the entry was found. An unknown localId skips this and still runs the cleanup
        // below.
        if (key != null) markKeyProcessed(key)
        // Удаляем записи этого гостя по его префиксам (префикс с «_» на конце — по началу ключа,
        // иначе — точное совпадение).
        val eg = sp.edit()
        // Prefixes ending in "_" match by start; the rest must match exactly. Example for id 3:
        // "e2ee_in_obj_3_" removes "e2ee_in_obj_3_12" but not "e2ee_in_obj_31_12".
        val prefixes = guestKeyPrefixes(localId)
        for (k in sp.all.keys) {
            if (prefixes.any { if (it.endsWith("_")) k.startsWith(it) else k == it }) eg.remove(k)
        }
        eg.apply()
        // Гостя больше нет — убираем его overrides по префиксам g<id>n / gb<id>b.
        runCatching {
            val o = overridesJson()
            val purge = mutableListOf<String>()
            // Override keys for this guest's numbers ("g<id>n…") and BLE objects ("gb<id>b…") are
            // dropped.
            val ki = o.keys(); while (ki.hasNext()) { val k = ki.next(); if (k.startsWith("g${localId}n") || k.startsWith("gb${localId}b")) purge.add(k) }
            purge.forEach { o.remove(it) }
            sp.edit().putString("overrides", o.toString()).apply()
        }
        // Hidden flags use the "<id>_" prefix, handled by clearHiddenObjectsFor.
        clearHiddenObjectsFor(localId)
        // Снимаем привязки гостевых кнопок/сцен к виджету (префикс g<id>n) и группы,
        // отложенные BLE-фиры и аватар, сохранённый по префиксу g<id>n…
        runCatching {
            val w = widgetMap()
            // Widgets bound to this guest's actions ("g<id>n…") are unbound. The map is saved only
            // when something changed.
            val gone = w.keys().asSequence().filter { w.optString(it).startsWith("g${localId}n") }.toList()
            if (gone.isNotEmpty()) { gone.forEach(w::remove); sp.edit().putString(KEY_WIDGET_BINDINGS, w.toString()).apply() }
        }
        runCatching {
            // Every queued fire event of this key is passed by timestamp to
            // removePendingBleFireEvents, which removes only this key's events.
            val pBle = getPendingBleFireEventsForKey(localId)
            if (pBle.isNotEmpty()) removePendingBleFireEvents(localId, pBle.map { it.ts }.toSet())
        }
        runCatching {
            val dir = backupDir?.let { File(it, "avatars") }
            // Avatar files in filesDir/avatars starting with "g<id>n" are deleted. Any other files
            // stay.
            if (dir != null && dir.isDirectory) dir.listFiles { f -> f.name.startsWith("g${localId}n") }?.forEach { it.delete() }
        }
    }

    /**
     * Unknown ids are ignored, and nothing is written.
     */
    fun updateGuestLabel(localId: Int, label: String) {
        val list = getGuestKeys().toMutableList()
        val i = list.indexOfFirst { it.localId == localId }
        if (i >= 0) { list[i] = list[i].copy(hostLabel = label); saveGuestKeys(list) }
    }

    fun setLocalIdByTopicHash(hash: String, localId: Int) = sp.edit().putInt("fcm_topic_$hash", localId).apply()
    /**
     * Values ≤ 0, including the -1 default for an unknown hash, give null.
     */
    fun getLocalIdByTopicHash(hash: String): Int? = sp.getInt("fcm_topic_$hash", -1).takeIf { it > 0 }
    fun removeTopicHash(hash: String) = sp.edit().remove("fcm_topic_$hash").apply()

    // Ожидающие входящие сообщения — очередь, по одному на ключ (kid).
    private fun pendingMsgs(): JSONArray =
        try { JSONArray(sp.getString("pending_msgs", "[]") ?: "[]") } catch (e: Exception) { JSONArray() }
    /**
     * Keeps at most one pending message per local key. A new message for a key replaces the old
     * one and moves to the end of the queue.
     */
    fun setPendingIncomingMessage(text: String, fromLabel: String?, localKeyId: Int = 0, cipherHash: String = "") {
        val old = pendingMsgs()
        val arr = JSONArray()
        // Every entry of another key is copied, keeping their order.
        for (i in 0 until old.length()) old.optJSONObject(i)?.takeIf { it.optInt("kid", 0) != localKeyId }?.let(arr::put)
        arr.put(JSONObject().put("text", text).put("from", fromLabel ?: "").put("kid", localKeyId).put("h", cipherHash))
        sp.edit().putString("pending_msgs", arr.toString()).apply()
    }
    /**
     * Returns the first entry, the oldest still waiting. A blank sender becomes null.
     */
    fun getPendingIncomingMessage(): Pair<String, String?>? {
        val o = pendingMsgs().optJSONObject(0) ?: return null
        return o.optString("text") to o.optString("from").takeIf { it.isNotBlank() }
    }
    /**
     * Key id of that same first entry, or 0 when the queue is empty.
     */
    fun getPendingIncomingMessageKey(): Int = pendingMsgs().optJSONObject(0)?.optInt("kid", 0) ?: 0
    /**
     * True when any queued message has this cipher hash, wherever it sits in the queue.
     */
    fun hasPendingIncomingMessage(cipherHash: String): Boolean {
        val arr = pendingMsgs()
        for (i in 0 until arr.length()) if (arr.optJSONObject(i)?.optString("h") == cipherHash) return true
        return false
    }
    fun getPendingIncomingMessageHash(): String = pendingMsgs().optJSONObject(0)?.optString("h") ?: ""
    /**
     * SHA-256 of the cipher text, cut to 12 bytes and written as 24 hex characters. seenMessage
     * and the message queue compare these.
     */
    fun msgHash(cipher: String): String =
        MessageDigest.getInstance("SHA-256").digest(cipher.toByteArray()).take(12)
            .joinToString("") { "%02x".format(it) }
    /**
     * Removes only the entry for this local key; messages for other keys stay queued.
     */
    fun clearPendingIncomingMessage(localKeyId: Int) {
        // Сохранённое сообщение теряем только для СВОЕГО ключа — не трогая чужие.
        val old = pendingMsgs()
        val arr = JSONArray()
        for (i in 0 until old.length()) old.optJSONObject(i)?.takeIf { it.optInt("kid", 0) != localKeyId }?.let(arr::put)
        sp.edit().putString("pending_msgs", arr.toString()).apply()
    }

    // ── Overrides ──────────────────────────────────────────────────────────

    private fun overridesJson(): JSONObject {
        // Unreadable JSON gives an empty object, so the next override write replaces it.
        val s = sp.getString("overrides", "{}") ?: "{}"
        return try { JSONObject(s) } catch (e: Exception) { JSONObject() }
    }

    /**
     * Returns (label, avatar); either is null when blank or absent, and both are null for an
     * unknown key.
     */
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
        // An override with neither label nor avatar is removed entirely instead of kept empty.
        if (o.length() == 0) root.remove(actionKey) else root.put(actionKey, o)
        sp.edit().putString("overrides", root.toString()).apply()
    }

    /**
     * Same rules as setLabelOverride, for the avatar path.
     */
    fun setAvatarOverride(actionKey: String, path: String?) {
        val root = overridesJson()
        val o = root.optJSONObject(actionKey) ?: JSONObject()
        if (path.isNullOrBlank()) o.remove("avatar") else o.put("avatar", path)
        if (o.length() == 0) root.remove(actionKey) else root.put(actionKey, o)
        sp.edit().putString("overrides", root.toString()).apply()
    }

    // ── Webhooks — отдельно от overrides ──

    @Synchronized fun setWebhook(actionKey: String, url: String, secret: String) {
        // Replaces any webhook for this action key.
        val root = webhooksJson()
        root.put(actionKey, JSONObject().put("url", url).put("secret", secret))
        sp.edit().putString("webhooks", root.toString()).apply()
    }
    fun getWebhook(actionKey: String): Pair<String, String>? {
        val o = webhooksJson().optJSONObject(actionKey) ?: return null
        val url = o.optString("url"); val secret = o.optString("secret", "")
        // A blank URL counts as no webhook, even if a secret is stored.
        return if (url.isNotBlank()) url to secret else null
    }
    /**
     * Outgoing webhook flag per number. Defaults to false, and rekeyObject moves it through
     * WhToggleName.
     */
    fun getWhToggle(numberId: Int): Boolean =
        sp.getBoolean("wh_toggle_$numberId", false)
    fun setWhToggle(numberId: Int, on: Boolean) =
        sp.edit().putBoolean("wh_toggle_$numberId", on).apply()
    // Та же вебхук-галка для входящих событий ключа: отдельный ключ,
    // независимый от исходящей галки.
    fun getIncomingWhToggle(localKeyId: Int, numberId: Int): Boolean =
        sp.getBoolean("wh_toggle_in_${localKeyId}_$numberId", false)
    /**
     * Incoming flag per guest key and number. removeGuestKey clears it through "wh_toggle_in_".
     */
    fun setIncomingWhToggle(localKeyId: Int, numberId: Int, on: Boolean) =
        sp.edit().putBoolean("wh_toggle_in_${localKeyId}_$numberId", on).apply()
    /**
     * Synchronized with setWebhook, so both read-modify-write the same JSON without overlapping.
     */
    @Synchronized fun removeWebhook(actionKey: String) {
        val root = webhooksJson(); root.remove(actionKey)
        sp.edit().putString("webhooks", root.toString()).apply()
    }
    /**
     * Unreadable JSON gives an empty object.
     */
    private fun webhooksJson(): JSONObject {
        val s = sp.getString("webhooks", "{}") ?: "{}"
        return try { JSONObject(s) } catch (e: Exception) { JSONObject() }
    }

    // ── Device credentials ──────────────────────────────────────────────────

    private fun deviceCredsJson(): JSONObject {
        // Unreadable JSON gives an empty object.
        val s = sp.getString("device_creds", "{}") ?: "{}"
        return try { JSONObject(s) } catch (e: Exception) { JSONObject() }
    }
    /**
     * Replaces the credentials for this action key.
     */
    fun setDeviceCreds(actionKey: String, key: String, secret: String) {
        val root = deviceCredsJson()
        root.put(actionKey, JSONObject().put("key", key).put("secret", secret))
        sp.edit().putString("device_creds", root.toString()).apply()
    }
    fun getDeviceCreds(actionKey: String): Pair<String, String>? {
        val o = deviceCredsJson().optJSONObject(actionKey) ?: return null
        val key = o.optString("key")
        val secret = o.optString("secret")
        // A blank key counts as missing. The secret may be blank.
        return if (key.isNotBlank()) key to secret else null
    }

    // Removes the stored credentials for a specific action key.
    fun removeDeviceCreds(actionKey: String) {
        // Rewrites the JSON even when no entry for this action key existed.
        val json = deviceCredsJson()
        json.remove(actionKey)
        sp.edit().putString("device_creds", json.toString()).apply()
    }

    // ------------------------------------------------------------------
    // Wi-Fi triggers, keyed "h<numId>" (host numbers), "g<localId>n<numId>"
    // (guest numbers), "b<bleId>" (owned BLE) and "gb<localKeyId>b<bleId>" (guest BLE)
    // ------------------------------------------------------------------
    fun allWifiTriggers(): Map<String, WifiTrigger> {
        // Builds one trigger per object whose template has Wi-Fi enabled. Host numbers come from
        // cached templates, guest numbers and guest BLE from raw incoming JSON, and owned BLE from
        // ble_templates.
        val result = mutableMapOf<String, WifiTrigger>()
        for (he in AppState.hostNumbers) {
            // Host numbers use the template stored under kref("", 0) = "0", so the template key is
            // "k0n<id>".
            val tpl = getGuestTemplate("", 0, he.id)
            if (!tpl.wifiEnabled) continue
            result["h${he.id}"] = WifiTrigger(
                mode         = tpl.wifiMode,
                bssids       = tpl.wifiBssids,
                ssids        = tpl.wifiSsids,
                minMatch     = tpl.wifiMinMatch,
                connectBssid = tpl.wifiConnectBssid,
                connectSsid  = tpl.wifiConnectSsid,
                enabled      = true
            )
        }
        for (me in AppState.guests) {
            for (ne in me.numbers) {
                // Guest numbers without an incoming template are skipped.
                val raw = getIncomingTemplateJson(me.localId, ne.id) ?: continue
                if (!raw.optBoolean("wifi_on", false)) continue
                val bssidArr = raw.optJSONArray("wifi_bs")
                val bssids = mutableListOf<String>()
                if (bssidArr != null) for (i in 0 until bssidArr.length()) bssids.add(bssidArr.getString(i))
                val ssidArr = raw.optJSONArray("wifi_ss")
                val ssids = mutableListOf<String>()
                if (ssidArr != null) for (i in 0 until ssidArr.length()) ssids.add(ssidArr.getString(i))
                result["g${me.localId}n${ne.id}"] = WifiTrigger(
                    mode         = raw.optString("wifi_mode", "connect"),
                    bssids       = bssids,
                    ssids        = ssids,
                    minMatch     = raw.optInt("wifi_mm", 2),
                    connectBssid = raw.optString("wifi_cb", ""),
                    connectSsid  = raw.optString("wifi_cs", ""),
                    enabled      = true
                )
            }
        }
        // Owned BLE keys per host-BLE template (prefixed "b<bleId>")
        for (obj in AppState.bleObjects) {
            // getBleTemplate returns a default template when none exists, and its wifiEnabled
            // false skips the object.
            val raw = getBleTemplate(obj.id)
            if (!raw.wifiEnabled) continue
            result["b${obj.id}"] = WifiTrigger(
                mode         = raw.wifiMode,
                bssids       = raw.wifiBssids,
                ssids        = raw.wifiSsids,
                minMatch     = raw.wifiMinMatch,
                connectBssid = raw.wifiConnectBssid,
                connectSsid  = raw.wifiConnectSsid,
                enabled      = true
            )
        }

        // Guest BLE Wi-Fi triggers keyed "gb..."
        for (gb in AppState.guestBleObjects) {
            // Guest BLE templates are looked up with the BLE id as the number id.
            val raw = getIncomingTemplateJson(gb.localKeyId, gb.bleId) ?: continue
            if (!raw.optBoolean("wifi_on", false)) continue
            val bArr = raw.optJSONArray("wifi_bs")
            val bs = mutableListOf<String>()
            if (bArr != null) for (i in 0 until bArr.length()) bs.add(bArr.getString(i))
            val sArr = raw.optJSONArray("wifi_ss")
            val ss = mutableListOf<String>()
            if (sArr != null) for (i in 0 until sArr.length()) ss.add(sArr.getString(i))
            result["gb${gb.localKeyId}b${gb.bleId}"] = WifiTrigger(
                mode         = raw.optString("wifi_mode", "connect"),
                bssids       = bs,
                ssids        = ss,
                minMatch     = raw.optInt("wifi_mm", 2),
                connectBssid = raw.optString("wifi_cb", ""),
                connectSsid  = raw.optString("wifi_cs", ""),
                enabled      = true
            )
        }
        // Keys are "h<id>", "g<localId>n<id>", "b<bleId>" or "gb<localKeyId>b<bleId>". These are
        // the same prefixes removeGuestKey uses to clean up overrides.
        return result
    }

    // Returns all entries with geo enabled and a complete point (lat, lon, radius, phone, label)
    fun allActiveGeos(): Map<String, JSONObject> {
        val result = mutableMapOf<String, JSONObject>()
        for (he in AppState.hostNumbers) {
            val tpl = getGuestTemplate("", 0, he.id)
            if (!tpl.geoEnabled) continue
            val gpsLat = tpl.geoLat ?: continue
            val gpsLon = tpl.geoLon ?: continue
            // A missing radius falls back to 30 m for host numbers, owned BLE and guest templates
            // alike.
            val gpsRadius = (tpl.radiusM ?: 30).toInt()
            result["h${he.id}"] = JSONObject()
                .put("lat",    gpsLat)
                .put("lon",    gpsLon)
                .put("radius", gpsRadius)
                .put("phone",  he.phone ?: "")
                .put("label",  he.label)
        }
        for (me in AppState.guests) {
            for (ne in me.numbers) {
                val raw = getIncomingTemplateJson(me.localId, ne.id) ?: continue
                if (!raw.optBoolean("geo_on", false)) continue
                // Both lat and lon must be present. A guest point with only one of them is
                // skipped.
                if (!raw.has("lat")) continue
                val gLat = raw.optDouble("lat")
                val gLon = if (raw.has("lon")) raw.optDouble("lon") else continue
                val gRad = raw.optInt("rad", 30)
                result["g${me.localId}n${ne.id}"] = JSONObject()
                    .put("lat",    gLat).put("lon", gLon)
                    .put("radius", gRad).put("phone", "")
                    .put("label",  ne.label)
            }
        }
        // Owned BLE keys per host-BLE Geo template
        for (obj in AppState.bleObjects) {
            // Owned BLE needs geo enabled and both coordinates. Phone is stored as "" because BLE
            // objects have no number.
            val raw = getBleTemplate(obj.id)
            if (!raw.geoEnabled) continue
            val gpsLat = raw.geoLat ?: continue
            val gpsLon = raw.geoLon ?: continue
            result["b${obj.id}"] = JSONObject()
                .put("lat",    gpsLat)
                .put("lon",    gpsLon)
                .put("radius", (raw.radiusM ?: 30).toInt())
                .put("phone",  "")
                .put("label",  obj.label)
        }
        // Guest BLE Geo keys "gb..."
        for (gb in AppState.guestBleObjects) {
            val raw = getIncomingTemplateJson(gb.localKeyId, gb.bleId) ?: continue
            if (!raw.optBoolean("geo_on", false)) continue
            if (!raw.has("lat")) continue
            val gLat = raw.optDouble("lat")
            val gLon = if (raw.has("lon")) raw.optDouble("lon") else continue
            val gRad = raw.optInt("rad", 30)
            result["gb${gb.localKeyId}b${gb.bleId}"] = JSONObject()
                .put("lat",    gLat).put("lon", gLon)
                .put("radius", gRad).put("phone", "")
                .put("label",  gb.label)
        }
        // Same key scheme as allWifiTriggers, so a geo rule and a Wi-Fi rule for one object share
        // a key.
        return result
    }

    // Legacy alias
    @Deprecated(message = "Legacy API; use allActiveGeos()", replaceWith = ReplaceWith("allActiveGeos()"))
    fun allGeos(): Map<String, JSONObject> = allActiveGeos()

    // ------------------------------------------------------------------
    // Guest Templates
    // Key format: "k{ref}n{numId}"
    // ------------------------------------------------------------------

    // Process-wide cache of the parsed guest_templates JSON; built on first
    // read and cleared by invalidateGuestTplCache().
    @Volatile private var guestTplCache: HashMap<String, GuestTemplate>? = null
    /**
     * Parses every template once and caches the map. Writers must call invalidateGuestTplCache, or
     * readers keep seeing the old templates.
     */
    private fun guestTplCached(): HashMap<String, GuestTemplate> {
        // Volatile read, so a cache cleared on another thread is seen here.
        guestTplCache?.let { return it }
        val map = HashMap<String, GuestTemplate>()
        val json = guestTemplatesJson()
        json.keys().forEach { key ->
            json.optJSONObject(key)?.let { map[key] = parseGuestTemplate(it) }
        }
        // Two threads may each build a map at the same time. Whichever assigns last is kept, and
        // both hold the same parsed data.
        guestTplCache = map
        return map
    }
    /**
     * Set to null so the next read re-parses guest_templates.
     */
    private fun invalidateGuestTplCache() { guestTplCache = null }

    /**
     * Unreadable JSON gives an empty object, so later saves replace it.
     */
    private fun guestTemplatesJson(): JSONObject {
        val str = sp.getString("guest_templates", "{}") ?: "{}"
        return try { JSONObject(str) } catch (_: Exception) { JSONObject() }
    }
    private fun gtKey(ref: String, numId: Int) = "k${ref}n${numId}"
    private fun parseGuestTemplateLvl(o: JSONObject, key: String): String {
        val v = o.optString(key, "suggest")
        // Any value other than own, suggest or force, including a missing one, reads as "suggest".
        return if (v in listOf("own","suggest","force")) v else "suggest"
    }
    // Parses a guest template; missing fields fall back to defaults.
    fun parseGuestTemplate(o: JSONObject): GuestTemplate {
        val authModeRaw = o.optString("auth", "")
        // geo_l takes precedence; otherwise the stricter of the legacy
        // point_l/rad_l levels is used (own < suggest < force).
        val geoLvl = when {
            o.has("geo_l") -> parseGuestTemplateLvl(o, "geo_l")
            // A missing level among the two old fields counts as "suggest". So point_l "own"
            // without rad_l gives "suggest", and point_l "own" with rad_l "force" gives "force".
            o.has("point_l") || o.has("rad_l") ->
                listOf(parseGuestTemplateLvl(o,"point_l"), parseGuestTemplateLvl(o,"rad_l")).maxByOrNull { listOf("own","suggest","force").indexOf(it) } ?: "suggest"
            else -> "suggest"
        }
        // Corridor points need at least two numbers, and corridors with fewer than two points are
        // dropped. Unknown geo_mode or wifi_mode values fall back to "zone" or "connect".
        return GuestTemplate(
            combineMode    = o.optString("mode", "any"),
            combineEnabled = o.optBoolean("mode_on", false),
            combineLevel   = parseGuestTemplateLvl(o, "mode_l"),
            geoEnabled     = o.optBoolean("geo_on", false),
            geoLevel       = geoLvl,
            geoLat         = if (o.has("lat")) o.optDouble("lat") else null,
            geoLon         = if (o.has("lon")) o.optDouble("lon") else null,
            radiusM        = if (o.has("rad")) o.optInt("rad") else null,
            geoMode        = o.optString("geo_mode", "zone").let { if (it in listOf("route","zone")) it else "zone" },
            corridors      = o.optJSONArray("corridors")?.let { outer ->
                (0 until outer.length()).mapNotNull { i ->
                    val inner = outer.optJSONArray(i) ?: return@mapNotNull null
                    (0 until inner.length()).mapNotNull { j ->
                        inner.optJSONArray(j)?.takeIf { it.length() >= 2 }?.let { p ->
                            GeoPoint(p.optDouble(0), p.optDouble(1))
                        }
                    }
                }.filter { it.size >= 2 }
            } ?: emptyList(),
            gateRadiusM    = if (o.has("gate_rad")) o.optInt("gate_rad") else null,
            geoFromOwner   = o.optBoolean("geo_own", false),
            ownerRadiusMaxM= if (o.has("rad_o")) o.optInt("rad_o") else null,
            wifiEnabled    = o.optBoolean("wifi_on", false),
            wifiLevel      = parseGuestTemplateLvl(o, "wifi_l"),
            wifiMode       = o.optString("wifi_mode", "connect").let { if (it in listOf("connect","fingerprint")) it else "connect" },
            wifiConnectBssid = o.optString("wifi_cb", ""),
            wifiConnectSsid  = o.optString("wifi_cs", ""),
            wifiBssids     = o.optJSONArray("wifi_bs")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } } ?: emptyList(),
            wifiSsids      = o.optJSONArray("wifi_ss")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } } ?: emptyList(),
            wifiMinMatch   = o.optInt("wifi_mm", 2),
            ownerMinMatch   = if (o.has("wifi_mm_o")) o.optInt("wifi_mm_o") else null,
            timeEnabled    = o.optBoolean("time_on", false),
            timeLevel      = parseGuestTemplateLvl(o, "time_l"),
            timeEntries    = o.optJSONArray("time_e")?.let { timeArr ->
                (0 until timeArr.length()).mapNotNull { i ->
                    val entry = timeArr.optJSONObject(i) ?: return@mapNotNull null
                    // Time entries default to the full day, 0..1439 minutes, when f and t are
                    // missing. A missing weekday list gives an empty set.
                    val weekDays = mutableSetOf<Int>()
                    entry.optJSONArray("wd")?.let { w ->
                        for (j in 0 until w.length()) weekDays.add(w.getInt(j))
                    }
                    TimeEntry(weekDays, entry.optInt("f", 0), entry.optInt("t", 1439))
                }
            } ?: emptyList(),
            authEnabled    = o.optBoolean("auth_on", false),
            authLevel      = parseGuestTemplateLvl(o, "auth_l"),
            authMode       = when (authModeRaw) { "pin","biometric","either" -> authModeRaw else -> null },
            confirmEnabled = o.optBoolean("confirm_on", false),
            confirmLevel   = parseGuestTemplateLvl(o, "confirm_l"),
            requireConfirmation= if (o.has("confirm")) o.optBoolean("confirm") else null,
            bleEnabled     = o.optBoolean("ble_on", false),
            bleLevel       = parseGuestTemplateLvl(o, "ble_l"),
            bleRadiusM     = o.optInt("ble_rad", 3),
            ownerBleRadiusMaxM = if (o.has("ble_rad_o")) o.optInt("ble_rad_o") else null
        )
    }

    /**
     * Replaces the geo fields with those of the host template for numId, under ref "0". Level,
     * enabled flag and owner maxima stay as they were.
     */
    fun resolveGeoFromOwner(t: Prefs.GuestTemplate, numId: Int): Prefs.GuestTemplate {
        if (!t.geoFromOwner) return t
        // Templates without geoFromOwner are returned unchanged, without reading the host
        // template.
        val o = getGuestTemplate("", 0, numId) // host template
        return t.copy(
            geoLat = o.geoLat, geoLon = o.geoLon, radiusM = o.radiusM,
            geoMode = o.geoMode, corridors = o.corridors, gateRadiusM = o.gateRadiusM,
        )
    }

    /**
     * Served from the cache. A missing template gives a default GuestTemplate.
     */
    fun getGuestTemplate(host: String, keyId: Int, numId: Int): Prefs.GuestTemplate =
        guestTplCached()[gtKey(kref(host, keyId), numId)] ?: Prefs.GuestTemplate()


    /**
     * Not cached: the incoming JSON is parsed on every call, and a missing or invalid template
     * gives null.
     */
    fun getIncomingTemplate(localKeyId: Int, numberId: Int): Prefs.GuestTemplate? =
        getIncomingTemplateJson(localKeyId, numberId)?.let { parseGuestTemplate(it) }

    // --- all active (rule-enabled) objects, for the global automation list ---

    fun allActiveAutomations(): List<Prefs.ActiveAutomation> {
        // Lists every object with geo, Wi-Fi or time rules enabled. BLE objects also count when
        // only the BLE rule is enabled.
        val out = mutableListOf<Prefs.ActiveAutomation>()
        for (n in AppState.hostNumbers) {
            val t = getGuestTemplate("", 0, n.id)
            if (t.geoEnabled || t.wifiEnabled || t.timeEnabled) {
                out += Prefs.ActiveAutomation("h${n.id}", n.phone ?: "", n.label, 0, n.id, t)
            }
        }
        for (k in AppState.guests) {
            for (n in k.numbers) {
                val t = getIncomingTemplate(k.localId, n.id) ?: continue
                if (t.geoEnabled || t.wifiEnabled || t.timeEnabled) {
                    out += Prefs.ActiveAutomation("g${k.localId}n${n.id}", "", n.label, k.localId, n.id, t)
                }
            }
        }
        for (b in AppState.bleObjects) {
            val t = getBleTemplate(b.id)
            if (t.geoEnabled || t.wifiEnabled || t.timeEnabled || t.bleEnabled) {
                out += Prefs.ActiveAutomation("b${b.id}", "", b.label, 0, b.id, t)
            }
        }
        for (b in AppState.guestBleObjects) {
            val t = getIncomingTemplate(b.localKeyId, b.bleId) ?: continue
            if (t.geoEnabled || t.wifiEnabled || t.timeEnabled || t.bleEnabled) {
                out += Prefs.ActiveAutomation("gb${b.localKeyId}b${b.bleId}", "", b.label, b.localKeyId, b.bleId, t)
            }
        }
        return out
    }

    /**
     * Writes geo_l only. Once re-saved, a template stops carrying the legacy point_l/rad_l fields
     * that parseGuestTemplate still reads.
     */
    fun serializeGuestTemplate(t: Prefs.GuestTemplate): org.json.JSONObject =
        org.json.JSONObject()
            .put("mode", t.combineMode).put("mode_on", t.combineEnabled)
            .put("mode_l", t.combineLevel)
            .put("geo_on", t.geoEnabled).put("geo_l", t.geoLevel)
            .put("wifi_on", t.wifiEnabled).put("wifi_l", t.wifiLevel).put("wifi_mode", t.wifiMode)
            .put("wifi_cb", t.wifiConnectBssid).put("wifi_cs", t.wifiConnectSsid)
            .put("wifi_bs", org.json.JSONArray(t.wifiBssids))
            .put("wifi_ss", org.json.JSONArray(t.wifiSsids)).put("wifi_mm", t.wifiMinMatch)
            .put("time_on", t.timeEnabled).put("time_l", t.timeLevel)
            .put("time_e", org.json.JSONArray().also { arr ->
                t.timeEntries.forEach { e ->
                    arr.put(org.json.JSONObject().put("wd", org.json.JSONArray(e.weekdays)).put("f", e.fromMin).put("t", e.toMin))
                }
            })
            .put("auth_on", t.authEnabled).put("auth_l", t.authLevel).put("auth", t.authMode ?: "")
            .put("confirm_on", t.confirmEnabled).put("confirm_l", t.confirmLevel)
            .put("ble_on", t.bleEnabled).put("ble_l", t.bleLevel).put("ble_rad", t.bleRadiusM)
            .also { o ->
                t.ownerBleRadiusMaxM?.let { o.put("ble_rad_o", it) }
                // Coordinates are written only when both are set, matching the reader, which needs
                // both to use them.
                t.geoLat?.let { lat -> t.geoLon?.let { lon -> o.put("lat", lat).put("lon", lon) } }
                t.radiusM?.let { o.put("rad", it) }
                t.ownerRadiusMaxM?.let { o.put("rad_o", it) }
                // "zone" is left out and restored as the reader's default.
                if (t.geoMode == "route") o.put("geo_mode", "route")
                if (t.corridors.isNotEmpty()) o.put("corridors", org.json.JSONArray().also { outer ->
                    t.corridors.forEach { c -> outer.put(org.json.JSONArray().also { ca -> c.forEach { pt -> ca.put(org.json.JSONArray().put(pt.lat).put(pt.lon)) } }) }
                })
                t.gateRadiusM?.let { o.put("gate_rad", it) }
                if (t.geoFromOwner) o.put("geo_own", true)
                t.ownerMinMatch?.let { o.put("wifi_mm_o", it) }
                t.requireConfirmation?.let { o.put("confirm", it) }
            }

    /**
     * Reads the JSON, sets one template and writes it back, then clears the cache so the next
     * getGuestTemplate sees it.
     */
    fun saveGuestTemplate(host: String, keyId: Int, numId: Int, t: Prefs.GuestTemplate) {
        val o = guestTemplatesJson()
        o.put(gtKey(kref(host, keyId), numId), serializeGuestTemplate(t))
        sp.edit().putString("guest_templates", o.toString()).apply()
        invalidateGuestTplCache()
    }

    /** Save the template for an incoming guest key directly by local key + host number id. */
    fun saveIncomingTemplate(localKeyId: Int, numberId: Int, t: Prefs.GuestTemplate) {
        // Stored as an incoming template, so getIncomingTemplate and the geo and Wi-Fi lists read
        // it.
        setIncomingTemplate(localKeyId, numberId, serializeGuestTemplate(t).toString())
    }

    /**
     * Removes one template and clears the cache. An unknown key still rewrites the JSON.
     */
    fun removeGuestTemplate(host: String, keyId: Int, numId: Int) {
        val o = guestTemplatesJson()
        o.remove(gtKey(kref(host, keyId), numId))
        sp.edit().putString("guest_templates", o.toString()).apply()
        invalidateGuestTplCache()
    }

    /** Copy all templates stored under one key id of a host to another key id of the same host. */
    fun copyGuestTemplates(host: String, fromKeyId: Int, toKeyId: Int) {
        // Copies every template of fromKeyId to toKeyId on the same host. A template already
        // stored for the target number is overwritten.
        val o = guestTemplatesJson()
        val src = "k${kref(host, fromKeyId)}n"
        o.keys().asSequence().toList().forEach { k ->
            if (k.startsWith(src)) {
                val numId = k.removePrefix(src).toIntOrNull() ?: return@forEach
                val tpl = o.optJSONObject(k) ?: return@forEach
                // Copied by re-parsing the JSON text, so source and target do not share one
                // JSONObject.
                o.put("k${kref(host, toKeyId)}n$numId", org.json.JSONObject(tpl.toString()))
            }
        }
        sp.edit().putString("guest_templates", o.toString()).apply()
        invalidateGuestTplCache()
    }

    /** Per incoming object (by localId + number id) hidden flag, stored as "l_n". */
    fun setIncomingObjectHidden(localId: Int, numberId: Int, hidden: Boolean) {
        // Stored as "<localId>_<numberId>" in the hidden_objects set.
        val k = "${localId}_$numberId"
        val s = sp.getStringSet("hidden_objects", emptySet())?.toMutableSet() ?: mutableSetOf()
        if (hidden) s.add(k) else s.remove(k)
        sp.edit().putStringSet("hidden_objects", s).apply()
    }

    /**
     * Checks the same "<localId>_<numberId>" entry that setIncomingObjectHidden writes.
     */
    fun isIncomingObjectHidden(localId: Int, numberId: Int): Boolean =
        sp.getStringSet("hidden_objects", emptySet())?.contains("${localId}_$numberId") ?: false

    /** Hidden state for a BLE object received from another user (stored as string key "l_b<bleId>"). */
    fun setIncomingBleHidden(localId: Int, bleId: Int, hidden: Boolean) {
        // The "b" before the BLE id keeps BLE entries apart from numbers: "3_b7" versus "3_7".
        val k = "${localId}_b$bleId"
        val s = sp.getStringSet("hidden_objects", emptySet())?.toMutableSet() ?: mutableSetOf()
        if (hidden) s.add(k) else s.remove(k)
        sp.edit().putStringSet("hidden_objects", s).apply()
    }

    fun isIncomingBleHidden(localId: Int, bleId: Int): Boolean =
        (sp.getStringSet("hidden_objects", emptySet()) ?: emptySet()).contains("${localId}_b$bleId")

    /** Drop all hidden-object entries for one incoming key. */
    fun clearHiddenObjectsFor(localId: Int) {
        // The trailing "_" keeps id 1 from matching id 12's entries: "1_" does not prefix "12_3".
        val prefix = "${localId}_"
        val cur = sp.getStringSet("hidden_objects", emptySet()) ?: emptySet()
        sp.edit().putStringSet("hidden_objects", cur.filterNot { it.startsWith(prefix) }.toSet()).apply()
    }

    // Local label override for a guest key; a blank or null label removes it.
    fun setGuestKeyLabelOverride(localId: Int, label: String?) {
        // Unreadable JSON is treated as empty. A blank or null label removes the override.
        val o = try { org.json.JSONObject(sp.getString("guest_key_labels", "{}") ?: "{}") } catch (_: Exception) { org.json.JSONObject() }
        if (!label.isNullOrBlank()) o.put(localId.toString(), label) else o.remove(localId.toString())
        sp.edit().putString("guest_key_labels", o.toString()).apply()
    }

    fun getGuestKeyLabelOverride(localId: Int): String? {
        val o = try { org.json.JSONObject(sp.getString("guest_key_labels", "{}") ?: "{}") } catch (_: Exception) { org.json.JSONObject() }
        // A blank or missing override gives null.
        return o.optString(localId.toString(), "").ifBlank { null }
    }


    /**
     * Pref name of the widget-to-action JSON map. removeGuestKey also edits it.
     */
    private const val KEY_WIDGET_BINDINGS = "widget_bindings" // JSON: { "<widgetId>": "action_key" }

    /**
     * Unreadable JSON gives an empty map.
     */
    private fun widgetMap(): JSONObject =
        try { JSONObject(sp.getString(KEY_WIDGET_BINDINGS, "{}") ?: "{}") } catch (_: Exception) { JSONObject() }

    /**
     * Synchronized with removeWidgetBinding, so both read-modify-write the same map without
     * overlapping.
     */
    @Synchronized fun setWidgetBinding(widgetId: Int, actionKey: String) {
        val o = widgetMap(); o.put(widgetId.toString(), actionKey)
        sp.edit().putString(KEY_WIDGET_BINDINGS, o.toString()).apply()
    }

    /**
     * A missing or blank binding gives null.
     */
    fun getWidgetBinding(widgetId: Int): String? =
        widgetMap().optString(widgetId.toString(), "").takeIf { it.isNotBlank() }

    /**
     * Removing an unbound widget still rewrites the map.
     */
    @Synchronized fun removeWidgetBinding(widgetId: Int) {
        val o = widgetMap(); o.remove(widgetId.toString())
        sp.edit().putString(KEY_WIDGET_BINDINGS, o.toString()).apply()
    }

    /** All widget ids that have a binding saved. */
    fun allWidgetIds(): List<Int> =
        widgetMap().keys().asSequence().mapNotNull { it.toIntOrNull() }.toList()

    /**
     * One entry from allActiveAutomations. guestLocalId is 0 for owned objects, and guestNumId
     * holds the number or BLE id.
     */
    data class ActiveAutomation(
        val actionKey: String,
        val phone: String,
        val label: String,
        val guestLocalId: Int,
        val guestNumId: Int,
        val tpl: GuestTemplate,
    )

    // 한 건의 서명된 BLE revoke 레코드({guest_id, version, revoked} + sig). record() 는 revoke 본문 뒤에 sig 를 붙인다.
    data class BleRevRec(val guestId: Int, val version: Int, val revoked: Boolean, val sig: ByteArray) { fun record(): ByteArray = BleCrypto.revokeBody(guestId, version, revoked) + sig }

    /**
     * The ssid is compared case-insensitively by the blocked-network methods. A null bssid means
     * the entry matches by ssid alone.
     */
    data class BlockedNet(val ssid: String, val bssid: String?)
    data class GeoPoint(val lat: Double, val lon: Double)

    /**
     * hostLabel is var, but updateGuestLabel changes it through copy and saveGuestKeys. The
     * "service.example" default here differs from the "hub.example" used by getGuestKeys and
     * addGuestKey.
     */
    data class GuestKey(val localId: Int, val key: String, var hostLabel: String, val host: String = "service.example")
    // === 게스트 소켓 자격 — (guest_id, token, owner_sig, guest_key). ===
    data class GuestSocketCred(val guestId: Int, val token: ByteArray, val ownerSig: ByteArray, val guestKey: ByteArray)

    // GuestTemplate: 게스트 약속의 조건 묶음(조합·geo·wifi·시간·인증·확인·BLE).
    // Vorlage für die Guest-Einstellungen (Kombination, Geo, WLAN, Zeit, Auth, Bestätigung, BLE).
    data class GuestTemplate(
        val combineMode: String = "any",
        val combineEnabled: Boolean = false,
        val combineLevel: String = "suggest",
        val geoEnabled: Boolean = false,
        val geoLevel: String = "suggest",
        /** Primary geofence centre, or `null` while none is set. */
        val geoLat: Double? = null,
        val geoLon: Double? = null,
        /** Primary geofence radius in metres, or `null` while none is set. */
        val radiusM: Int? = null,
        val geoMode: String = "zone",
        /** The guest's own saved corridors, each a list of points. */
        val corridors: List<List<GeoPoint>> = emptyList(),
        val gateRadiusM: Int? = null,
        /** Whether this rule's geofence values were taken from the owner's settings. */
        val geoFromOwner: Boolean = false,
        val ownerRadiusMaxM: Int? = null,
        val wifiEnabled: Boolean = false,
        val wifiLevel: String = "suggest",
        val wifiMode: String = "connect",
        val wifiConnectBssid: String = "",
        val wifiConnectSsid: String = "",
        /** BSSIDs of the networks the guest's Wi-Fi is matched against. */
        val wifiBssids: List<String> = emptyList(),
        /** SSIDs of the networks the guest's Wi-Fi is matched against. */
        val wifiSsids: List<String> = emptyList(),
        /** How many of the listed networks must match. */
        val wifiMinMatch: Int = 2,
        val ownerMinMatch: Int? = null,
        val timeEnabled: Boolean = false,
        val timeLevel: String = "suggest",
        /** Recurring weekly time windows. */
        val timeEntries: List<TimeEntry> = emptyList(),
        val authEnabled: Boolean = false,
        val authLevel: String = "suggest",
        val authMode: String? = null,
        val confirmEnabled: Boolean = false,
        val confirmLevel: String = "suggest",
        val requireConfirmation: Boolean? = null,
        val bleEnabled: Boolean = false,
        val bleLevel: String = "suggest",
        /** BLE proximity radius in metres. */
        val bleRadiusM: Int = 3,
        /** Owner-derived ceiling for [bleRadiusM], or `null` when there is none. */
        val ownerBleRadiusMaxM: Int? = null,
    )

    /**
     * One owner account per host, stored as JSON by writeOwnerAccounts. email is optional.
     */
    data class OwnerAccount(
        val host: String,
        val deviceId: String,
        val deviceSecret: String,
        val email: String? = null,
    )

    // Snapshot settings
    data class SnapshotConfig(
        val enabled: Boolean = false,
        val url: String = "",
        val authType: String = "none",
        val authValue: String = "",
        val authHeader: String = "",
        val intervalSec: Int = 5,
        val showWhen: String = "call",
        val contentType: String = "jpeg"
    )
    /**
     * Values come straight from the templates. enabled is always true for triggers built by
     * allWifiTriggers.
     */
    data class WifiTrigger(
        val mode: String,
        val bssids: List<String>,
        val ssids: List<String> = emptyList(),
        val minMatch: Int,
        val connectBssid: String,
        val connectSsid: String,
        val enabled: Boolean
    )

    /**
     * Minutes of the day, from 0 to 1439, on the given weekdays.
     */
    data class TimeEntry(val weekdays: Set<Int>, val fromMin: Int, val toMin: Int) {
        fun isExact(): Boolean = fromMin == toMin

        // A range with fromMin > toMin wraps past midnight.
        fun contains(nowMin: Int): Boolean = when {
            // An exact entry matches only its one minute.
            fromMin == toMin -> nowMin == fromMin
            // Example: 360..1320 contains 600. A wrapping entry from 1320 to 360 contains 1400 and
            // 300 but not 600.
            fromMin <  toMin -> nowMin in fromMin..toMin
            else             -> nowMin >= fromMin || nowMin <= toMin
        }

    }
}
