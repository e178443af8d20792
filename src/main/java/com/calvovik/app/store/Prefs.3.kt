package com.calvovik.app.store

import android.content.SharedPreferences
import android.util.Base64
import com.calvovik.app.data.AppState
import java.io.File
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

object Prefs {
    // Carpeta de las copias de respaldo en texto (backup_<nombre>.txt).
    private var backupDir: java.io.File? = null
    private lateinit var plainSp: SharedPreferences
    private lateinit var sp: SharedPreferences

    // Olvida los sockets cuyo alias apunta a este host (valor "host|…"): borra sus
    // objetos BLE y sus owner-secret. Devuelve los ids de los objetos BLE borrados.
    fun forgetOwnerSecretsOf(host: String): List<Int> {
        val m = aliasMap()
        // The "$host|" prefix keeps "host" from matching aliases of "host2". Non-numeric keys are
        // skipped.
        val mine = m.keys().asSequence()
            .filter { m.optString(it).startsWith("$host|") }
            .mapNotNull { it.toIntOrNull() }
            .toSet()
        // Only ids that have a BLE object are returned, but owner-secrets are removed for every
        // matching id.
        val dropped = bleObjects.filter { it.id in mine }.map { it.id }
        for (id in dropped) removeBleObject(id)
        for (id in mine) removeSocketOwnerSecret(id)
        return dropped
    }

    @Synchronized
    fun dropAliasesOf(host: String) {
        val m = aliasMap()
        val kept = JSONObject()
        for (k in m.keys()) {
            val v = m.optString(k)
            if (!v.startsWith("$host|")) kept.put(k, v)
        }
        saveAliasMap(kept)
    }

    fun credsFor(host: String): Pair<String, String>? =
        ownerAccount(host)?.let { it.deviceId to it.deviceSecret }

    // Formato: [{"s": ssid, "b": bssid?}]; cualquier error da lista vacía.
    private fun parseNets(json: String?): List<BlockedNet> = try {
        val arr = JSONArray(json ?: "[]")
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.getJSONObject(i)
            // Entries with a blank SSID are dropped, and a blank BSSID becomes null.
            o.optString("s").takeIf { it.isNotBlank() }?.let { s ->
                BlockedNet(s, o.optString("b").takeIf { it.isNotBlank() })
            }
        }
    } catch (e: Exception) {
        emptyList()
    }

    private fun netsToJson(list: List<BlockedNet>): String {
        val arr = JSONArray()
        for (n in list) {
            val o = JSONObject().put("s", n.ssid)
            n.bssid?.let { o.put("b", it) }
            arr.put(o)
        }
        return arr.toString()
    }

    fun blockedNets(): List<BlockedNet> = parseNets(sp.getString("blocked_wifi", null))

    // Sustituye la entrada con el mismo SSID (sin distinguir mayúsculas).
    fun addBlockedNet(ssid: String, bssid: String?) {
        if (ssid.isBlank()) return
        // The new entry goes last, after any same-SSID entry is removed, so each SSID appears at
        // most once.
        val list = blockedNets().filterNot { it.ssid.equals(ssid, ignoreCase = true) } + BlockedNet(ssid, bssid)
        // commit() writes synchronously, so a later blockedNets() sees the change.
        sp.edit().putString("blocked_wifi", netsToJson(list)).commit()
    }

    fun removeBlockedNet(ssid: String) {
        sp.edit().putString("blocked_wifi", netsToJson(blockedNets().filterNot { it.ssid.equals(ssid, ignoreCase = true) })).commit()
    }

    fun getGuestBlockedNetsRaw(localKeyId: Int): String =
        sp.getString("blocked_wifi_g_$localKeyId", "[]") ?: "[]"

    fun setGuestBlockedNets(localKeyId: Int, json: String?) {
        sp.edit().putString("blocked_wifi_g_$localKeyId", json ?: "[]").commit()
    }

    fun guestBlockedNets(localKeyId: Int): List<BlockedNet> =
        parseNets(sp.getString("blocked_wifi_g_$localKeyId", null))

    // Propias + las de cada clave guest, sin repetir (SSID en minúsculas, BSSID).
    fun allBlockedNets(): List<BlockedNet> {
        val all = blockedNets().toMutableList()
        for (g in guestKeys) all.addAll(guestBlockedNets(g.localId))
        // A null BSSID counts as "", and SSIDs compare in lowercase. Own nets come first, so they
        // are the copy kept on duplicates.
        return all.distinctBy { it.ssid.lowercase() to (it.bssid ?: "") }
    }

    /** Registrada en este host concreto. */
    fun isHostRegisteredOn(host: String): Boolean = ownerAccount(host) != null

    /**
     * Until plainSp is initialized, and also when the value is blank, the default host is
     * returned.
     */
    val serverHost: String get() = if (::plainSp.isInitialized) plainSp.getString("server_host", null)?.takeIf { it.isNotBlank() } ?: "keyserver.example" else "keyserver.example"
    fun setServerHost(v: String) {
        if (!::plainSp.isInitialized) return
        val cleanHost = sanitizeHost(v)
        // Read the code from the raw input, because sanitizeHost drops everything up to the last
        // '@'.
        val code = accessCodeOf(v)
        if (code.isNotBlank()) setAccessCode(cleanHost, code)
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
        return if (h.isBlank() || !Regex("^[a-z0-9.-]+(:[0-9]{1,5})?$").matches(h)) "keyserver.example" else h
    }

    // Código de acceso escrito delante del host: "codigo@host".
    fun accessCodeOf(v: String): String {
        val input = v.trim()
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
        if (!input.contains('@')) return ""
        val candidate = input.substringBeforeLast('@').trim()
        return if (Regex("^[A-Za-z0-9._:-]{1,128}$").matches(candidate)) candidate else ""
    }

    fun setAccessCode(host: String, code: String) {
        if (!::sp.isInitialized) return
        val key = "access_code_${sanitizeHost(host)}"
        if (code.isBlank()) sp.edit().remove(key).apply()
        else sp.edit().putString(key, code).apply()
    }

    fun accessCodeFor(host: String): String {
        if (!::sp.isInitialized) return ""
        return sp.getString("access_code_${sanitizeHost(host)}", "") ?: ""
    }

    private fun readBackup(name: String): String? = try {
        val f = File(backupDir, "backup_$name.txt")
        // A blank backup file counts as no backup.
        if (f.exists()) f.readText().trim().takeIf { it.isNotBlank() } else null
    } catch (e: Exception) {
        null
    }

    private fun writeBackup(name: String, value: String) {
        try {
            // Write errors are ignored.
            File(backupDir, "backup_$name.txt").writeText(value)
        } catch (e: Exception) {
        }
    }

    fun isHostRegistered(): Boolean = !deviceId.isNullOrBlank() && !deviceSecret.isNullOrBlank()

    // Marca de reinicio de secure_prefs guardada en plain: (momento, motivo); 0L = sin incidencia.
    fun securePrefsReset(): Pair<Long, String>? {
        val at = plainSp.getLong("secure_prefs_reset_at", 0L)
        // A missing reason is reported as "?".
        return if (at > 0L) at to (plainSp.getString("secure_prefs_reset_why", null) ?: "?") else null
    }

    fun clearSecurePrefsReset() {
        plainSp.edit().remove("secure_prefs_reset_at").remove("secure_prefs_reset_why").apply()
    }

    val crashConsent: Boolean get() = plainSp.getBoolean("crash_consent", false)
    fun setCrashConsent(v: Boolean) { plainSp.edit().putBoolean("crash_consent", v).apply() }
    val crashConsentAsked: Boolean get() = plainSp.getBoolean("crash_consent_asked", false)
    fun setCrashConsentAsked(v: Boolean) { plainSp.edit().putBoolean("crash_consent_asked", v).apply() }

    // ══════════════════ Modo desarrollador ════════════════
    // OFF por defecto.
    val devMode: Boolean get() = plainSp.getBoolean("dev_mode", false)
    fun setDevMode(v: Boolean) { plainSp.edit().putBoolean("dev_mode", v).apply() }
    val sendHostLogs: Boolean get() = plainSp.getBoolean("send_host_logs", false)
    fun setSendHostLogs(v: Boolean) { plainSp.edit().putBoolean("send_host_logs", v).apply() }

    val hasIssuedKeys: Boolean get() = sp.getBoolean("has_issued_keys", false)
    fun setHasIssuedKeys(v: Boolean) { sp.edit().putBoolean("has_issued_keys", v).apply() }

    fun saveKeyPlain(host: String, id: Int, key: String) {
        sp.edit().putString("key_" + kref(host, id), key).apply()
        addOwnKey(key)
    }

    /**
     * 24 random bytes give 32 URL-safe Base64 characters with no padding.
     */
    fun genUserKey(): String { val b = ByteArray(24); SecureRandom().nextBytes(b); return Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }

    private fun pendingHostKeysJson(): JSONArray {
        val raw = sp.getString("pending_host_keys", "[]") ?: "[]"
        // Malformed JSON is treated as an empty pending list.
        return try { JSONArray(raw) } catch (e: Exception) { JSONArray() }
    }

    private fun savePendingHostKeysJson(arr: JSONArray) {
        sp.edit().putString("pending_host_keys", arr.toString()).apply()
    }

    // Organizaciones conocidas; sin host se asume el host activo, id <= 0 se ignora.
    val knownOrgs: List<AppState.KnownOrg>
        get() {
            val raw = sp.getString("known_orgs", "[]") ?: "[]"
            val arr = try { JSONArray(raw) } catch (e: Exception) { JSONArray() }
            val out = mutableListOf<AppState.KnownOrg>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optInt("id")
                // optInt gives 0 when "id" is missing or not a number, so such entries are skipped
                // too.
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
}
