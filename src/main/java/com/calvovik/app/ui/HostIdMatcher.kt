/*
 * A predicate that is true when a host number entry's id equals nid.
 */
package com.calvovik.app.ui

internal class HostIdMatcher(private val nid: Int): (com.calvovik.app.data.HostNumberInfo) -> Boolean {
    override fun invoke(it: com.calvovik.app.data.HostNumberInfo): Boolean = it.id == nid
}
