/*
 * Builds the stored name for an id; 7 gives "snap_on_7".
 */
package com.calvovik.app.store

/** id→持久化名;供 Prefs.rekeyObject。 */
internal object SnapOnName : (Int) -> String {
    override fun invoke(id: Int): String = "snap_on_$id"
}
