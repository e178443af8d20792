/*
 * Builds the stored name for an id; 7 gives "snap_when_7".
 */
package com.calvovik.app.store

/** id→持久化名;供 Prefs.rekeyObject。 */
internal object SnapWhenName : (Int) -> String {
    override fun invoke(id: Int): String = "snap_when_$id"
}
