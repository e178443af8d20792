package com.calvovik.app.store

import android.content.SharedPreferences
import com.calvovik.app.data.AppState
import org.json.JSONObject

object Prefs {

    /**
     * Must be assigned before any other member is used; reading it uninitialized throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sp: SharedPreferences

    // Removes the stored credentials for a specific action key.
    fun removeDeviceCreds(actionKey: String) {
        val json = deviceCredsJson()
        json.remove(actionKey)
        // apply() persists asynchronously. Removing a key that is not present still rewrites
        // "device_creds" unchanged.
        sp.edit().putString("device_creds", json.toString()).apply()
    }

    // ------------------------------------------------------------------
    // Wi-Fi triggers, keyed "h<numId>" (host numbers), "g<localId>n<numId>"
    // (guest numbers), "b<bleId>" (owned BLE) and "gb<localKeyId>b<bleId>" (guest BLE)
    // ------------------------------------------------------------------
    fun allWifiTriggers(): Map<String, WifiTrigger> {
        val result = mutableMapOf<String, WifiTrigger>()
        for (he in AppState.hostNumbers) {
            // Host numbers go through the parsed template, while guest entries below read raw JSON
            // with the same fallbacks (mode "connect", minimum match 2).
            val tpl = getGuestTemplate("", 0, he.id)
            if (!tpl.wifiEnabled) continue
            // Entries with Wi-Fi off are skipped, so every trigger returned has enabled set to
            // true.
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
                // Guests without a stored template for this number produce no trigger.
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
        // The "h", "g", "b" and "gb" prefixes keep ids from different sources from overwriting
        // each other in this one map.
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
            // An unset radius falls back to 30, the same default the guest branches use.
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
                // A guest point needs both "lat" and "lon"; if either is missing the entry is
                // skipped rather than placed at a default coordinate.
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
            val gLat2 = raw.optDouble("lat")
            val gLon2 = if (raw.has("lon")) raw.optDouble("lon") else continue
            val gRad2 = raw.optInt("rad", 30)
            result["gb${gb.localKeyId}b${gb.bleId}"] = JSONObject()
                .put("lat",    gLat2).put("lon", gLon2)
                .put("radius", gRad2).put("phone", "")
                .put("label",  gb.label)
        }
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
     * Two threads may both miss and build the map; the last write wins, and both maps are built
     * from the same stored JSON. Callers share the returned map, so mutating it changes the cache.
     */
    private fun guestTplCached(): HashMap<String, GuestTemplate> {
        guestTplCache?.let { return it }
        val map = HashMap<String, GuestTemplate>()
        val json = guestTemplatesJson()
        json.keys().forEach { key ->
            json.optJSONObject(key)?.let { map[key] = parseGuestTemplate(it) }
        }
        guestTplCache = map
        return map
    }
    /**
     * Must be called after every write to "guest_templates", or reads keep returning the old map.
     */
    private fun invalidateGuestTplCache() { guestTplCache = null }

    private fun guestTemplatesJson(): JSONObject {
        val str = sp.getString("guest_templates", "{}") ?: "{}"
        // Missing or unparsable JSON yields an empty object, so every lookup then falls back to
        // defaults instead of throwing.
        return try { JSONObject(str) } catch (_: Exception) { JSONObject() }
    }
    /**
     * For example, ref "abc" with numId 5 gives "kabcn5".
     */
    private fun gtKey(ref: String, numId: Int) = "k${ref}n${numId}"
    private fun parseGuestTemplateLvl(o: JSONObject, key: String): String {
        val v = o.optString(key, "suggest")
        // Any value outside own, suggest and force, including a missing key, becomes "suggest".
        return if (v in listOf("own","suggest","force")) v else "suggest"
    }
    // Parses a guest template; missing fields fall back to defaults.
    fun parseGuestTemplate(o: JSONObject): GuestTemplate {
        // Only "pin", "biometric" and "either" are kept as authMethod; any other value becomes
        // null.
        val authLvl = o.optString("auth", "")
        // geo_l takes precedence; otherwise the stricter of the legacy
        // point_l/rad_l levels is used (own < suggest < force).
        val geoLvl = when {
            o.has("geo_l") -> parseGuestTemplateLvl(o, "geo_l")
            // A missing legacy key counts as "suggest". For example, point_l "own" with rad_l
            // "force" gives "force", while point_l "own" alone gives "suggest".
            o.has("point_l") || o.has("rad_l") ->
                listOf(parseGuestTemplateLvl(o,"point_l"), parseGuestTemplateLvl(o,"rad_l")).maxByOrNull { listOf("own","suggest","force").indexOf(it) } ?: "suggest"
            else -> "suggest"
        }
        // In corridors, a point needs at least two numbers and a corridor needs at least two valid
        // points; anything shorter is dropped. An unknown geo_mode or wifi_mode falls back to
        // "zone" or "connect".
        return GuestTemplate(
            mode           = o.optString("mode", "any"),
            modeOn         = o.optBoolean("mode_on", false),
            modeLevel      = parseGuestTemplateLvl(o, "mode_l"),
            geoOn          = o.optBoolean("geo_on", false),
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
            geoOwn         = o.optBoolean("geo_own", false),
            radiusOwn      = if (o.has("rad_o")) o.optInt("rad_o") else null,
            wifiOn         = o.optBoolean("wifi_on", false),
            wifiLevel      = parseGuestTemplateLvl(o, "wifi_l"),
            wifiMode       = o.optString("wifi_mode", "connect").let { if (it in listOf("connect","fingerprint")) it else "connect" },
            wifiConnectBssid = o.optString("wifi_cb", ""),
            wifiConnectSsid  = o.optString("wifi_cs", ""),
            wifiBssids     = o.optJSONArray("wifi_bs")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } } ?: emptyList(),
            wifiSsids      = o.optJSONArray("wifi_ss")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } } ?: emptyList(),
            wifiMinMatch   = o.optInt("wifi_mm", 2),
            wifiMinMatchOwn = if (o.has("wifi_mm_o")) o.optInt("wifi_mm_o") else null,
            timeOn         = o.optBoolean("time_on", false),
            timeLevel      = parseGuestTemplateLvl(o, "time_l"),
            timeWindows    = o.optJSONArray("time_e")?.let { timeEExtras ->
                (0 until timeEExtras.length()).mapNotNull { i ->
                    val entry = timeEExtras.optJSONObject(i) ?: return@mapNotNull null
                    // A missing or empty "wd" array leaves the entry with no weekdays.
                    val weekDays = mutableSetOf<Int>()
                    entry.optJSONArray("wd")?.let { w ->
                        for (j in 0 until w.length()) weekDays.add(w.getInt(j))
                    }
                    // If "f" or "t" is missing, the window falls back to 0 and 1439.
                    TimeEntry(weekDays, entry.optInt("f", 0), entry.optInt("t", 1439))
                }
            } ?: emptyList(),
            authOn         = o.optBoolean("auth_on", false),
            authLevel      = parseGuestTemplateLvl(o, "auth_l"),
            authMethod     = when (authLvl) { "pin","biometric","either" -> authLvl else -> null },
            confirmOn      = o.optBoolean("confirm_on", false),
            confirmLevel   = parseGuestTemplateLvl(o, "confirm_l"),
            confirmRequired= if (o.has("confirm")) o.optBoolean("confirm") else null,
            bleOn          = o.optBoolean("ble_on", false),
            bleLevel       = parseGuestTemplateLvl(o, "ble_l"),
            bleRadiusM     = o.optInt("ble_rad", 3),
            bleRadiusOwn   = if (o.has("ble_rad_o")) o.optInt("ble_rad_o") else null
        )
    }

}
