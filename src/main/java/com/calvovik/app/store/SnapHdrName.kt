/*
 * Builds the stored name for an id; 7 gives "snap_hdr_7".
 */
package com.calvovik.app.store

/** id→持久化名;供 Prefs.rekeyObject。 */
internal object SnapHdrName : (Int) -> String {
    override fun invoke(id: Int): String = "snap_hdr_$id"
}
