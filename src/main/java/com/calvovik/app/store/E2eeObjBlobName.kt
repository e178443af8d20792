/*
 * Builds the stored name for an id; 7 gives "e2ee_obj_blob_7".
 */
package com.calvovik.app.store

/** id→持久化名;供 Prefs.rekeyObject。 */
internal object E2eeObjBlobName : (Int) -> String {
    override fun invoke(id: Int): String = "e2ee_obj_blob_$id"
}
