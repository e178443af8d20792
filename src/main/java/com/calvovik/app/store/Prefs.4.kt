package com.calvovik.app.store

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.calvovik.app.data.AppState
import com.calvovik.app.data.ObjAccess
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lightweight local prefs.
 */
class Prefs private constructor(context: Context) {

    companion object {
        /**
         * Shared by every instance and assigned in init, so it is set once the first Prefs is
         * built through get().
         */
        private lateinit var sp: SharedPreferences
        @Volatile private var INSTANCE: Prefs? = null

        fun get(ctx: Context): Prefs {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check inside the lock stops two racing threads from each building
            // one.
            return INSTANCE ?: synchronized(this) {
                // Holds only the application context, so the singleton keeps no Activity alive.
                INSTANCE ?: Prefs(ctx.applicationContext).also { INSTANCE = it }
            }
        }
    }


    init {
        sp = context.applicationContext.getSharedPreferences("calvovik_prefs", Context.MODE_PRIVATE)
    }

    // ── Organizations known to this device ─────────

    /** Remembers an org on this device, replacing any entry with the same id and host. */
    fun rememberOrg(host: String, id: Int, name: String, logo: String? = null, domain: String? = null, verified: Boolean = false) {
        // Rows with a non-positive id or a blank name are ignored and nothing is written.
        if (id <= 0 || name.isBlank()) return
        val knownOrgs = getKnownOrgs()
        // Keep the previously stored logo when none is given.
        val prevLogo = if (logo == null) knownOrgs.firstOrNull { it.id == id && it.host == host }?.logo else null
        // The matching row is dropped and re-added, so a remembered org always moves to the end of
        // the list.
        val rows = knownOrgs.filterNot { it.id == id && it.host == host } +
            AppState.KnownOrg(host, id, name, logo ?: prevLogo, domain, verified)
        val arr = JSONArray()
        rows.forEach { o ->
            arr.put(JSONObject()
                .put("host", o.host).put("id", o.id).put("name", o.name)
                .put("logo", o.logo ?: "")
                .put("domain", o.domain ?: "").put("verified", o.verified))
        }
        sp.edit().putString("known_orgs", arr.toString()).apply()
        syncKnownOrgsToState()
    }

    /** Pending org invite code and org id. */
    fun setPendingOrg(code: String, orgId: Int) =
        sp.edit().putString("pending_org_code", code).putInt("pending_org_id", orgId)
            .remove("pending_org_prompted").apply()
    fun getPendingOrgCode(): String? = sp.getString("pending_org_code", null)
    fun getPendingOrgId(): Int = sp.getInt("pending_org_id", 0)
    fun clearPendingOrg() =
        sp.edit().remove("pending_org_code").remove("pending_org_id").remove("pending_org_prompted").apply()

    /** Whether the user has already been prompted about the pending org. */
    fun pendingOrgPrompted(): Boolean = sp.getBoolean("pending_org_prompted", false)
    /**
     * setPendingOrg clears this flag, so each new invite is prompted once.
     */
    fun markPendingOrgPrompted() = sp.edit().putBoolean("pending_org_prompted", true).apply()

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
        val fresh = getKnownOrgs()
        // The list is read on the calling thread and the swap is posted to the main thread; posts
        // run in order, so the last sync wins.
        Handler(Looper.getMainLooper()).post {
            AppState.knownOrgs.clear()
            AppState.knownOrgs.addAll(fresh)
        }
    }

    // ── Offline host-key queue ──────────────────────────────────────────────
    // Each queued entry carries its encrypted blobs ([bundleCipher]/[kGuestB64]).
    data class PendingHostKey(
        val localId: Int,           // negative, from nextPendingHostKeyId()
        val userKey: String,
        val label: String,
        val numberIds: List<Int>,
        val forceWhenBusy: Boolean,
        val bundleCipher: String,
        val kGuestB64: String,
        val nativeOnly: Boolean,
        val orgCode: String,
        val orgId: Int,
        val delegateDepth: Int,
        val orgLabels: Map<Int, String>,
        val bleIds: List<Int>,
        val access: Map<Int, ObjAccess>,
        val host: String
    )

    /** Decreasing negative ids, starting at -1, for queued entries. */
    @Synchronized
    fun nextPendingHostKeyId(): Int {
        /**
         * Hands out -1, -2, -3, and so on. Holding the lock keeps two callers from getting the
         * same id, and apply() updates the in-memory value at once, so the next call sees it.
         */
        val next = sp.getInt("pending_host_key_next", -1)
        sp.edit().putInt("pending_host_key_next", next - 1).apply()
        return next
    }

    @Synchronized
    fun addPendingHostKey(p: PendingHostKey) {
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
                p.access.forEach { (id, a) -> put(a.toJson(id)) }
            })
            .put("org_labels", JSONObject().apply { p.orgLabels.forEach { (k, v) -> put(k.toString(), v) } })
        )
        savePendingHostKeysJson(arr)
    }
    // Queued BLE events for a queued host key, persisted so they survive app restarts.
    data class PendingBleFireEvent(
        val ts: Long,
        val localKeyId: Int,     // matches PendingHostKey.localId
        val bleId: Int,
        val outcome: String,
        val label: String
    )

    fun getPendingHostKeys(): List<PendingHostKey> {
        val arr = pendingHostKeysJson()
        /**
         * Only entries that are not objects are skipped. A row missing "local_id" or "user_key"
         * makes getInt or getString throw out of this method.
         */
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val numberIds = mutableListOf<Int>()
            val numberArr = o.optJSONArray("number_ids")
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
                    buildMap { val it2 = jo.keys(); while (it2.hasNext()) { val k = it2.next(); put(k.toIntOrNull() ?: continue, jo.optString(k)) } }
                } ?: emptyMap(),
                bleIds      = o.optJSONArray("ble_ids")?.let { a -> (0 until a.length()).map { a.getInt(it) } } ?: emptyList(),
                access      = o.optJSONArray("access")
                    ?.let { a ->
                        buildMap<Int, ObjAccess> {
                            for (j in 0 until a.length()) {
                                val jo = a.getJSONObject(j)
                                // An entry without "id" is stored under 0, and a later duplicate
                                // id overwrites an earlier one.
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
        // The locks are reentrant, so the remove and the add run under one hold of this lock. The
        // updated entry ends up last in the array.
        addPendingHostKey(p)
    }

    @Synchronized
    fun removePendingHostKey(localId: Int) {
        val arr = pendingHostKeysJson()
        val kept = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // optInt gives 0 when "local_id" is absent, and queued ids are negative, so such rows
            // are always kept. Every row with the given id is removed.
            if (o.optInt("local_id") != localId) kept.put(o)
        }
        savePendingHostKeysJson(kept)
    }

    // ── Queued BLE fire events (events that happened for queued keys) ──
    @Synchronized
    fun addPendingBleFireEvent(e: PendingBleFireEvent) {
        val arr = try {
            // An unreadable stored value starts a fresh array, so this write drops the earlier
            // events.
            val raw = sp.getString("pending_ble_fire_events", "[]")
            JSONArray(raw)
        } catch (_: Exception) { JSONArray() }
        arr.put(JSONObject()
            .put("ts", e.ts).put("key_id", e.localKeyId).put("ble_id", e.bleId)
            .put("outcome", e.outcome).put("label", e.label))
        // Keep only the newest 300 events.
        val capped = if (arr.length() > 300) {
            val trimmed = JSONArray()
            // With 301 events, indices 1..300 are kept and the oldest one is dropped.
            for (i in arr.length() - 300 until arr.length()) trimmed.put(arr.get(i))
            trimmed
        } else arr
        // commit (synchronous) so the event is on disk before this method returns.
        sp.edit().putString("pending_ble_fire_events", capped.toString()).commit()
    }

    /**
     * This read is not synchronized and returns events in stored order, oldest first.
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
            // An event is removed only when both its key and its timestamp match. Events with the
            // same ts under another key stay.
            val matches = o.optLong("ts") in tss
            if (!sameKey || !matches) kept.put(o)
        }
        // Uses apply(), unlike addPendingBleFireEvent, so the removal reaches disk asynchronously.
        sp.edit().putString("pending_ble_fire_events", kept.toString()).apply()
    }

    // Per-BLE auto-fire timestamp (epoch ms; 0 = none), keyed per BLE id.
    fun getBleAutoFireAt(id: Int): Long = sp.getLong("ble_autofire_at_$id", 0L)
    fun setBleAutoFireAt(id: Int, ts: Long) = sp.edit().putLong("ble_autofire_at_$id", ts).apply()

    // Guest variant, keyed by key id and BLE id.
    fun getGuestBleAutoFireAt(keyId: Int, bleId: Int): Long =
        sp.getLong("ble_autofire_at_g${keyId}_b$bleId", 0L)
    /**
     * The "g…_b…" key form cannot collide with the per-BLE key "ble_autofire_at_<id>".
     */
    fun setGuestBleAutoFireAt(keyId: Int, bleId: Int, ts: Long) =
        sp.edit().putLong("ble_autofire_at_g${keyId}_b$bleId", ts).apply()

    // Error code for a queued host key row. Empty = no error.
    fun setPendingKeyError(localId: Int, code: String) {
        // A blank code removes the key, so getPendingKeyError then returns "".
        if (code.isBlank()) sp.edit().remove("hkey_err_$localId").apply()
        else                sp.edit().putString("hkey_err_$localId", code).apply()
    }
    fun getPendingKeyError(localId: Int): String =
        sp.getString("hkey_err_$localId", "") ?: ""

}
