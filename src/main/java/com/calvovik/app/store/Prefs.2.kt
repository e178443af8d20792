package com.calvovik.app.store

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object Prefs {

    private lateinit var sp: SharedPreferences

    private var backupDir: File? = null

    private const val RETIRED_PREFIX = "#old|"

    private fun migrate() {
        // Rule: If the old mode is 'guest', its stored key becomes the first guest key
        val v1Mode = sp.getString("mode", null)
        val v1ApiKey = sp.getString("user_key", null)
        if (v1Mode == "guest" && !v1ApiKey.isNullOrBlank()) {
            // The old key is added only when no guest key exists yet, so running this again adds
            // nothing.
            if (guestKeys.isEmpty()) {
                addGuestKey(v1ApiKey, "")
            }
        }
        
        // Remove keys named mode and user_key after reading them
        if (v1Mode != null) sp.edit().remove("mode").apply()
        if (!v1ApiKey.isNullOrBlank()) sp.edit().remove("user_key").apply()
        
        // Remove obsolete keys completely
        val geosKeys = listOf("geos", "geos_v2", "wifi_triggers", "time_rules", "automation")
        for (k in geosKeys) {
            if (sp.contains(k)) sp.edit().remove(k).apply()
        }
        
        // If no all_action_order key exists, initialize it by merging existing object_order and guest_action_order arrays
        if (!sp.contains("all_action_order")) {
            val oStr = sp.getString("object_order", null)
            // Device object ids get an "h" prefix, guest ids are kept as stored. Example:
            // object_order "3,7" and guest_action_order "g1" give "h3,h7,g1".
            val hOrder = oStr?.split(",")?.mapNotNull { it.trim().toIntOrNull() }?.map { "h$it" } ?: emptyList()
            
            val gStr = sp.getString("guest_action_order", null)
            val gOrder = gStr?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
            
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
            
            var needsSwap = false
            var seenMock = false
            for (id in currentList) {
                if (id.startsWith("g")) {
                    seenMock = true
                } else if (id.startsWith("h") && seenMock) {
                    needsSwap = true
                    break
                }
            }
            
            // Both branches set the flag, so the reorder check runs only once. Relative order
            // inside the h and g groups is kept.
            if (needsSwap) {
                val hList = currentList.filter { it.startsWith("h") }
                val gList = currentList.filter { it.startsWith("g") }
                val newList = hList + gList
                sp.edit()
                    .putString("all_action_order", newList.joinToString(","))
                    .putBoolean("action_order_rectified_v1", true)
                    .apply()
            } else {
                sp.edit().putBoolean("action_order_rectified_v1", true).apply()
            }
        }
    }

    fun initBackupDir(ctx: Context) {
        backupDir = ctx.filesDir
    }

    fun ownerAccounts(): List<OwnerAccount> {
        // Prefs win. The backup file is read only when the key is absent, and unparsable JSON
        // gives an empty list.
        val raw = sp.getString("owner_accounts", null) ?: readBackup("owner_accounts") ?: "[]"
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.getJSONObject(i)
                // Entries missing host, id or secret are skipped. Email is optional.
                val host = o.optString("host").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val id = o.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val secret = o.optString("secret").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                OwnerAccount(host, id, secret, o.optString("email").takeIf { it.isNotBlank() })
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun ownerAccount(host: String): OwnerAccount? = ownerAccounts().firstOrNull { it.host == host }

    fun saveOwnerAccount(host: String, id: String, secret: String) {
        // Keeps the stored email for this host. The entry is moved to the end of the list.
        val cur = ownerAccount(host)
        writeOwnerAccounts(
            ownerAccounts().filter { it.host != host } +
                OwnerAccount(host, id, secret, cur?.email),
        )
    }

    fun setAccount(host: String, email: String?) {
        // Does nothing when no account exists for the host.
        val cur = ownerAccount(host) ?: return
        writeOwnerAccounts(ownerAccounts().filter { it.host != host } + cur.copy(email = email))
    }

    fun removeOwnerAccount(host: String) {
        writeOwnerAccounts(ownerAccounts().filter { it.host != host })
    }

    private fun writeOwnerAccounts(list: List<OwnerAccount>) {
        val arr = JSONArray()
        list.forEach { a ->
            arr.put(JSONObject().put("host", a.host).put("id", a.deviceId).put("secret", a.deviceSecret)
                .apply { a.email?.let { put("email", it) } })
        }
        val serializedArr = arr.toString()
        // commit is synchronous, so prefs are written before the backup file.
        sp.edit().putString("owner_accounts", serializedArr).commit()
        writeBackup("owner_accounts", serializedArr)
    }

    var deviceId: String?
        get() = ownerAccount(serverHost)?.deviceId
        set(v) {
            // The secret is read before the write. The account is updated only when a secret
            // already exists for serverHost.
            val secretPart = ownerAccount(serverHost)?.deviceSecret
            sp.edit().putString("device_id", v).apply()
            v?.let {
                writeBackup("device_id", it)
                secretPart?.let { sec -> saveOwnerAccount(serverHost, it, sec) }
            }
        }

    var deviceSecret: String?
        get() = ownerAccount(serverHost)?.deviceSecret
        set(v) {
            // The id comes from prefs, or from the backup file when prefs lack it.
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
        // Checks every existing local key, retired ones too, so a server id already used as a
        // local id for any host is never handed out twice.
        val localClashes = m.keys().asSequence().any { it.toIntOrNull() == serverId }
        val it = m.keys()
        while (it.hasNext()) {
            val k = it.next()
            val n = k.toIntOrNull() ?: continue
            if (n > maxLocal) maxLocal = n
            // A pair that is already mapped returns its old local id before any new id is minted,
            // which keeps the id stable across calls.
            if (m.optString(k) == want) return n
        }
        // Local id == server id only when safe; otherwise mint the next id up.
        val local = if (localClashes) maxOf(1_000_000, maxLocal + 1) else serverId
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
        val m = aliasMap()
        // Overwrites whatever value the key held, including a retired one.
        m.put(localId.toString(), "$host|$serverId")
        saveAliasMap(m)
    }

    fun serverRefOf(localId: Int): Pair<String, Int>? {
        val s = aliasMap().optString(localId.toString()).takeIf { it.isNotBlank() } ?: return null
        // Uses the last '|' so the id is parsed from the end. A separator at index 0 means an
        // empty host, which gives null.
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
        val m = aliasMap()
        // Keys are copied to a list before m is written to inside the loop.
        for (k in m.keys().asSequence().toList()) {
            val v = m.optString(k)
            // The match includes the '|' so host "a" does not catch entries of host "ab".
            if (v.startsWith("$host|")) m.put(k, RETIRED_PREFIX + v)
        }
        saveAliasMap(m)
    }

    /**
     * Re-bind retired aliases for [host]. Aliases whose local id is in [moved] stay retired.
     */
    @Synchronized
    fun unretireAliasesOf(host: String, moved: Set<Int>) {
        val m = aliasMap()
        for (k in m.keys().asSequence().toList()) {
            val v = m.optString(k)
            if (!v.startsWith(RETIRED_PREFIX + "$host|")) continue
            val local = k.toIntOrNull() ?: continue
            if (local !in moved) m.put(k, v.removePrefix(RETIRED_PREFIX))
        }
        saveAliasMap(m)
    }

    /** Drop retired aliases for good. */
    @Synchronized
    fun dropRetiredAliases() {
        val m = aliasMap()
        val kept = org.json.JSONObject()
        val it = m.keys()
        while (it.hasNext()) {
            val k = it.next()
            val v = m.optString(k)
            if (!v.startsWith(RETIRED_PREFIX)) kept.put(k, v)
        }
        saveAliasMap(kept)
    }

}
