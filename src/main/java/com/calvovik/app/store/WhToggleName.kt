/*
 * Builds the stored name for an id; 7 gives "wh_toggle_7".
 */
package com.calvovik.app.store

/** id→持久化名;供 Prefs.rekeyObject。 */
internal object WhToggleName : (Int) -> String {
    override fun invoke(id: Int): String = "wh_toggle_$id"
}
