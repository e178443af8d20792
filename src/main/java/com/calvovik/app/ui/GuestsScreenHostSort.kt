package com.calvovik.app.ui

import kotlin.comparisons.compareValues

/**
 * Orders rows by the position of their host in [addHosts].
 */
class GuestsScreenHostSort<K, V, H>(
    private val addHosts: List<H>,
    private val rowHostOf: (K) -> H
) : Comparator<Pair<K, V>> {
    /**
     * A host missing from addHosts has index -1 and so sorts first.
     */
    override fun compare(a: Pair<K, V>, b: Pair<K, V>): Int =
        compareValues(addHosts.indexOf(rowHostOf(a.first)), addHosts.indexOf(rowHostOf(b.first)))
}
