/*
 * Needs "n" right after old, so old "3" matches "k3n12" but not "k31n2".
 */
package com.calvovik.app.store

/** 判定键是否以 "k{old}n" 开头;供 Prefs.moveKeyRef。 */
internal class MoveKeyRefMatcher(private val old: String) : (String) -> Boolean {
    override fun invoke(r: String): Boolean = r.startsWith("k" + old + "n")
}
