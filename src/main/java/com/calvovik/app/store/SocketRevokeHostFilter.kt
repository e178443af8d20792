/*
 * Keeps records whose "host" equals the given host; getString throws JSONException when a record
 * has no "host".
 */
package com.calvovik.app.store

import org.json.JSONObject

/** 按 "host" 过滤吊销记录(严格 getString)。 */
internal class SocketRevokeHostFilter(private val host: String) : (JSONObject) -> Boolean {
    override fun invoke(r: JSONObject): Boolean = r.getString("host") == host
}
