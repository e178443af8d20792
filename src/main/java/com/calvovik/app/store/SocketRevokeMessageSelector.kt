/*
 * getJSONObject throws JSONException when "message" is absent or is not an object.
 */
package com.calvovik.app.store

import org.json.JSONObject

/** 取记录的 "message" 对象;缺失时抛出而不静默跳过。 */
internal object SocketRevokeMessageSelector : (JSONObject) -> JSONObject {
    override fun invoke(r: JSONObject): JSONObject = r.getJSONObject("message")
}
