/*
 * Only an exact match is replaced: with oldId 4 and newId 9, "h4" becomes "h9" while "h41" stays.
 */
package com.calvovik.app.store

/** 把 "h{oldId}" 换成 "h{newId}",其余原样;供 Prefs.rekeyObject。 */
internal class RekeyHandleMapper(private val oldId: Int, private val newId: Int) : (String) -> CharSequence {
    override fun invoke(h: String): CharSequence = if (h == "h$oldId") "h$newId" else h
}
