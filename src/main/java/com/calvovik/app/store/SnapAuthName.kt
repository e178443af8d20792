/*
 * Builds the stored name for an id; 7 gives "snap_auth_7".
 */
package com.calvovik.app.store

/** id→持久化名;供 Prefs.rekeyObject。 */
internal object SnapAuthName : (Int) -> String {
    override fun invoke(id: Int): String = "snap_auth_$id"
}
