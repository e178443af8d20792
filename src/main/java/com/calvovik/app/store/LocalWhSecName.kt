/*
 * Builds the stored name for an id; 7 gives "local_wh_sec_7".
 */
package com.calvovik.app.store

/** id→持久化名;供 Prefs.rekeyObject。 */
internal object LocalWhSecName : (Int) -> String {
    override fun invoke(id: Int): String = "local_wh_sec_$id"
}
