/*
 * With oldId 2, "k5n2" matches, but "k5n12" does not.
 */
package com.calvovik.app.store

/** 判定键是否以 "n{oldId}" 结尾;供 Prefs.rekeyObject。 */
internal class RekeyMovesMatcher(private val oldId: Int) : (String) -> Boolean {
    override fun invoke(k: String): Boolean = k.endsWith("n$oldId")
}
