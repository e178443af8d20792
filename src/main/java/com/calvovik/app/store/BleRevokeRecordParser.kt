/*
 * Turns one stored revocation entry into a Prefs.BleRevRec, decoding "s" from Base64 and returning
 * null rather than throwing on bad input.
 */
package com.calvovik.app.store

import android.util.Base64
import org.json.JSONObject

/** 吊销记录解析:id→BleRevRec;记录缺失、"s" 非 16 字节或 id 非整数时为 null。 */
internal class BleRevokeRecordParser(private val records: JSONObject) : (String) -> Prefs.BleRevRec? {
    override fun invoke(id: String): Prefs.BleRevRec? {
        val o = records.optJSONObject(id) ?: return null
        val s = try { Base64.decode(o.optString("s"), Base64.NO_WRAP) } catch (e: Exception) { return null }
        if (s.size != 16) return null
        val numId = id.toIntOrNull() ?: return null
        // A missing "v" gives 0; "r" is true only when it equals 1.
        return Prefs.BleRevRec(numId, o.optInt("v"), o.optInt("r") == 1, s)
    }
}
