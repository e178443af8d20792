package com.calvovik.app.store

/** 判定键是否以 "|"+[callId] 结尾;供 Prefs.dropPressVerifiedCall 筛出该通话的键。 */
internal class DropPressCallIdMatcher(private val callId: String) : (String) -> Boolean {
    /**
     * The "|" anchors the id, so callId "7" matches "a|7" but not "a|17".
     */
    override fun invoke(k: String): Boolean = k.endsWith("|$callId")
}
