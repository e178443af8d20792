/*
 * Renders a map entry as key=first/second; a null side prints as the text null, e.g. a=3/null.
 */
package com.calvovik.app.ui

object PairEntryFormatter : (kotlin.collections.Map.Entry<String, kotlin.Pair<Int?, Int?>>) -> CharSequence {
    override fun invoke(it: kotlin.collections.Map.Entry<String, kotlin.Pair<Int?, Int?>>): CharSequence = "${it.key}=${it.value.first}/${it.value.second}"
}
