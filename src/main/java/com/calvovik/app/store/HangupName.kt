/*
 * Builds the stored name for an id; 7 gives "hangup_7".
 */
package com.calvovik.app.store

/** id→持久化名;供 Prefs.rekeyObject。 */
internal object HangupName : (Int) -> String {
    override fun invoke(id: Int): String = "hangup_$id"
}
