package com.calvovik.app.store

import android.content.SharedPreferences
import com.calvovik.app.data.AppState
import org.json.JSONObject

object Prefs {
    private lateinit var sp: SharedPreferences

    /**
     * Only the geo fields (position, radius, mode, corridors, gate radius) come from the host's
     * template for this number. All other fields stay as in t.
     */
    fun resolveGeoFromOwner(t: Prefs.GuestTemplate, numId: Int): Prefs.GuestTemplate {
        if (!t.geoFromOwner) return t
        // The host's own template is stored under an empty host and key id 0, the same lookup
        // allActiveAutomations uses for host numbers.
        val o = getGuestTemplate("", 0, numId) // host template
        return t.copy(
            geoLat = o.geoLat, geoLon = o.geoLon, radiusM = o.radiusM,
            geoMode = o.geoMode, corridors = o.corridors, gateRadiusM = o.gateRadiusM,
        )
    }

    /**
     * A missing entry yields a default GuestTemplate, never null, unlike getIncomingTemplate.
     */
    fun getGuestTemplate(host: String, keyId: Int, numId: Int): Prefs.GuestTemplate =
        guestTplCached()[gtKey(kref(host, keyId), numId)] ?: Prefs.GuestTemplate()


    fun getIncomingTemplate(localKeyId: Int, numberId: Int): Prefs.GuestTemplate? =
        getIncomingTemplateJson(localKeyId, numberId)?.let { parseGuestTemplate(it) }

    // --- all active (rule-enabled) objects, for the global automation list ---

    fun allActiveAutomations(): List<Prefs.ActiveAutomation> {
        val out = mutableListOf<Prefs.ActiveAutomation>()
        for (n in AppState.hostNumbers) {
            val t = getGuestTemplate("", 0, n.id)
            if (t.geoEnabled || t.wifiEnabled || t.timeEnabled) {
                // The id prefixes (h, g, b, gb) keep ids from different object kinds distinct,
                // e.g. key 3 number 5 gives "g3n5".
                out += Prefs.ActiveAutomation("h${n.id}", n.phone ?: "", n.label, 0, n.id, t)
            }
        }
        for (k in AppState.guests) {
            for (n in k.numbers) {
                // Incoming numbers with no stored template are skipped.
                val t = getIncomingTemplate(k.localId, n.id) ?: continue
                if (t.geoEnabled || t.wifiEnabled || t.timeEnabled) {
                    out += Prefs.ActiveAutomation("g${k.localId}n${n.id}", "", n.label, k.localId, n.id, t)
                }
            }
        }
        for (b in AppState.bleObjects) {
            val t = getBleTemplate(b.id)
            // BLE objects also count as active when only the BLE rule is on.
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
     * Nullable and empty optional fields are left out of the JSON rather than written as null. A
     * null authMode is stored as "".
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
                // Latitude and longitude are written only as a pair. If either is null, neither is
                // stored.
                t.geoLat?.let { lat -> t.geoLon?.let { lon -> o.put("lat", lat).put("lon", lon) } }
                t.radiusM?.let { o.put("rad", it) }
                t.ownerRadiusMaxM?.let { o.put("rad_o", it) }
                // Only the "route" mode is written. Any other mode is left out of the JSON.
                if (t.geoMode == "route") o.put("geo_mode", "route")
                if (t.corridors.isNotEmpty()) o.put("corridors", org.json.JSONArray().also { outer ->
                    t.corridors.forEach { c -> outer.put(org.json.JSONArray().also { ca -> c.forEach { pt -> ca.put(org.json.JSONArray().put(pt.lat).put(pt.lon)) } }) }
                })
                t.gateRadiusM?.let { o.put("gate_rad", it) }
                if (t.geoFromOwner) o.put("geo_own", true)
                t.ownerMinMatch?.let { o.put("wifi_mm_o", it) }
                t.requireConfirmation?.let { o.put("confirm", it) }
            }

    fun saveGuestTemplate(host: String, keyId: Int, numId: Int, t: Prefs.GuestTemplate) {
        val o = guestTemplatesJson()
        o.put(gtKey(kref(host, keyId), numId), serializeGuestTemplate(t))
        sp.edit().putString("guest_templates", o.toString()).apply()
        // Drop the cached map so the next getGuestTemplate rereads the new JSON.
        invalidateGuestTplCache()
    }

    /** Save the template for an incoming guest key directly by local key + host number id. */
    fun saveIncomingTemplate(localKeyId: Int, numberId: Int, t: Prefs.GuestTemplate) {
        setIncomingTemplate(localKeyId, numberId, serializeGuestTemplate(t).toString())
    }

    fun removeGuestTemplate(host: String, keyId: Int, numId: Int) {
        val o = guestTemplatesJson()
        o.remove(gtKey(kref(host, keyId), numId))
        sp.edit().putString("guest_templates", o.toString()).apply()
        invalidateGuestTplCache()
    }

    /** Copy all templates stored under one key id of a host to another key id of the same host. */
    fun copyGuestTemplates(host: String, fromKeyId: Int, toKeyId: Int) {
        val o = guestTemplatesJson()
        val src = "k${kref(host, fromKeyId)}n"
        // Snapshot the keys first, because the loop puts new keys into the same object it is
        // iterating.
        o.keys().asSequence().toList().forEach { k ->
            if (k.startsWith(src)) {
                // Keys whose tail after the prefix is not a number are skipped. The "n" ending the
                // prefix keeps the number id separate from the key reference.
                val numId = k.removePrefix(src).toIntOrNull() ?: return@forEach
                val tpl = o.optJSONObject(k) ?: return@forEach
                // Copied through toString so the source and target entries don't share one mutable
                // JSONObject.
                o.put("k${kref(host, toKeyId)}n$numId", org.json.JSONObject(tpl.toString()))
            }
        }
        sp.edit().putString("guest_templates", o.toString()).apply()
        invalidateGuestTplCache()
    }

    /** Per incoming object (by localId + number id) hidden flag, stored as "l_n". */
    fun setIncomingObjectHidden(localId: Int, numberId: Int, hidden: Boolean) {
        // Number entries ("3_5") and BLE entries ("3_b7") share the one "hidden_objects" set.
        val k = "${localId}_$numberId"
        // The set returned by getStringSet must not be changed in place, so it is copied before
        // editing.
        val s = sp.getStringSet("hidden_objects", emptySet())?.toMutableSet() ?: mutableSetOf()
        if (hidden) s.add(k) else s.remove(k)
        sp.edit().putStringSet("hidden_objects", s).apply()
    }

    fun isIncomingObjectHidden(localId: Int, numberId: Int): Boolean =
        sp.getStringSet("hidden_objects", emptySet())?.contains("${localId}_$numberId") ?: false

    /** Hidden state for a BLE object received from another user (stored as string key "l_b<bleId>"). */
    fun setIncomingBleHidden(localId: Int, bleId: Int, hidden: Boolean) {
        val k = "${localId}_b$bleId"
        val s = sp.getStringSet("hidden_objects", emptySet())?.toMutableSet() ?: mutableSetOf()
        if (hidden) s.add(k) else s.remove(k)
        sp.edit().putStringSet("hidden_objects", s).apply()
    }

    fun isIncomingBleHidden(localId: Int, bleId: Int): Boolean =
        (sp.getStringSet("hidden_objects", emptySet()) ?: emptySet()).contains("${localId}_b$bleId")

    /** Drop all hidden-object entries for one incoming key. */
    fun clearHiddenObjectsFor(localId: Int) {
        // The trailing "_" keeps local id 1 from clearing entries of local id 12. Both number and
        // BLE entries are removed.
        val prefix = "${localId}_"
        val cur = sp.getStringSet("hidden_objects", emptySet()) ?: emptySet()
        sp.edit().putStringSet("hidden_objects", cur.filterNot { it.startsWith(prefix) }.toSet()).apply()
    }

    // Local label override for a guest key; a blank or null label removes it.
    fun setGuestKeyLabelOverride(localId: Int, label: String?) {
        // Unparsable stored JSON is treated as empty, so this write replaces it with only the
        // current label.
        val o = try { org.json.JSONObject(sp.getString("guest_key_labels", "{}") ?: "{}") } catch (_: Exception) { org.json.JSONObject() }
        if (!label.isNullOrBlank()) o.put(localId.toString(), label) else o.remove(localId.toString())
        sp.edit().putString("guest_key_labels", o.toString()).apply()
    }

    fun getGuestKeyLabelOverride(localId: Int): String? {
        val o = try { org.json.JSONObject(sp.getString("guest_key_labels", "{}") ?: "{}") } catch (_: Exception) { org.json.JSONObject() }
        return o.optString(localId.toString(), "").ifBlank { null }
    }


    private const val KEY_WIDGET_BINDINGS = "widget_bindings" // JSON: { "<widgetId>": "action_key" }

    private fun widgetMap(): JSONObject =
        try { JSONObject(sp.getString(KEY_WIDGET_BINDINGS, "{}") ?: "{}") } catch (_: Exception) { JSONObject() }

    /**
     * Synchronized so two binding writes cannot both read the old map and drop each other's
     * change.
     */
    @Synchronized fun setWidgetBinding(widgetId: Int, actionKey: String) {
        val o = widgetMap(); o.put(widgetId.toString(), actionKey)
        sp.edit().putString(KEY_WIDGET_BINDINGS, o.toString()).apply()
    }

    /**
     * A missing or blank binding returns null.
     */
    fun getWidgetBinding(widgetId: Int): String? =
        widgetMap().optString(widgetId.toString(), "").takeIf { it.isNotBlank() }

    @Synchronized fun removeWidgetBinding(widgetId: Int) {
        val o = widgetMap(); o.remove(widgetId.toString())
        sp.edit().putString(KEY_WIDGET_BINDINGS, o.toString()).apply()
    }

    /** All widget ids that have a binding saved. */
    fun allWidgetIds(): List<Int> =
        widgetMap().keys().asSequence().mapNotNull { it.toIntOrNull() }.toList()

}
