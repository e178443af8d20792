/*
 * Unlike the nullable BLE parser, getJSONObject throws JSONException when the id is absent or not
 * an object.
 */
package com.calvovik.app.store

import org.json.JSONObject

/** 吊销记录取值:id→record object。 */
internal class SocketRevokeRecordLookup(private val records: JSONObject) : (String) -> JSONObject {
    override fun invoke(id: String): JSONObject = records.getJSONObject(id)
}
