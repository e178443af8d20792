/*
 * Per-object access settings, written to and read from JSON, with depth defaulting to 0 and pool
 * to 3.
 */
package com.calvovik.app.data

import org.json.JSONObject

/** Настройки доступа к объекту; `native_only` в JSON принимается как 1 или true. */
data class ObjAccess(
    val nativeOnly: Boolean = false,
    val depth: Int = 0,
    val pool: Int = 3
) {
    /**
     * native_only is written as a boolean, which fromJson accepts as well as 1.
     */
    fun toJson(id: Int): JSONObject = JSONObject()
        .put("id", id)
        .put("native_only", nativeOnly)
        .put("depth", depth)
        .put("pool", pool)

    companion object {
        // Missing keys fall back to the constructor defaults.
        fun fromJson(o: JSONObject) = ObjAccess(
            o.optInt("native_only", 0) == 1 || o.optBoolean("native_only", false),
            o.optInt("depth", 0),
            o.optInt("pool", 3)
        )
    }
}
