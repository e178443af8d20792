/*
 * Builds the stored name for an id; 7 gives "snap_val_7".
 */
package com.calvovik.app.store

/** id→持久化名;供 Prefs.rekeyObject。 */
internal object SnapValName : (Int) -> String {
    override fun invoke(id: Int): String = "snap_val_$id"
}
