package com.calvovik.app.ui

/** Compare sorted pairs by their `first` (Int MAX if absent). */
class SortedByKeyComparator<T>(private val byKey: Map<Any?, Int>) :
    Comparator<Pair<Any?, Any?>> {
    /**
     * Keys missing from byKey become Int.MAX_VALUE and sort after all mapped ones.
     */
    override fun compare(o1: Pair<Any?, Any?>, o2: Pair<Any?, Any?>): Int =
        compareValues(byKey[o1.first] ?: Int.MAX_VALUE, byKey[o2.first] ?: Int.MAX_VALUE)
}
