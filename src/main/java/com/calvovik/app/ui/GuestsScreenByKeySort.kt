package com.calvovik.app.ui

import kotlin.comparisons.compareValues

// Orders rows by their position in byKey; rows without an entry sort last.
class GuestsScreenByKeySort<K, V>(
    private val byKey: Map<K, Int>
) : Comparator<Pair<K, V>> {
    /**
     * All rows without an entry compare equal, so a stable sort keeps their order.
     */
    override fun compare(a: Pair<K, V>, b: Pair<K, V>): Int =
        compareValues(byKey[a.first] ?: Int.MAX_VALUE, byKey[b.first] ?: Int.MAX_VALUE)
}
