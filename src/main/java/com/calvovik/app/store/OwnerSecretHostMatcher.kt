package com.calvovik.app.store

import org.json.JSONObject

/** 判定某键在 [m] 中的值是否以 "[host]|" 开头;供 Prefs.forgetOwnerSecretsOf 筛出该 host 的条目。 */
internal class OwnerSecretHostMatcher(private val m: JSONObject, private val host: String) : (String) -> Boolean {
    /**
     * The trailing "|" stops host "a" from also matching entries for "ab".
     */
    override fun invoke(t: String): Boolean = m.optString(t).startsWith("$host|")
}
