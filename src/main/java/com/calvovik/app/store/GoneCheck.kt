package com.calvovik.app.store

import org.json.JSONObject

/** true, если значение по ключу kk в cfg относится к локальному ключу g{id}n или к делегированному гостю gb{id}b */
private fun cfgGone(cfg: JSONObject, localId: Int): (String) -> Boolean = { kk ->
    val v = cfg.optString(kk)
    v.startsWith("g${localId}n") || v.startsWith("gb${localId}b")
}
