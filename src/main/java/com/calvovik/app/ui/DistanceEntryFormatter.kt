/*
 * Renders a map entry as "key=Nm", truncating the float toward zero, so 12.9 gives 12m.
 */
package com.calvovik.app.ui

object DistanceEntryFormatter : (kotlin.collections.Map.Entry<String, Float>) -> CharSequence {
    override fun invoke(it: kotlin.collections.Map.Entry<String, Float>): CharSequence = "${it.key}=${it.value.toInt()}m"
}
