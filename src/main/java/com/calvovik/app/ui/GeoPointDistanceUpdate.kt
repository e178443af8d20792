/*
 * Turns a measured latitude/longitude pair into the whole-metre distance from a fixed target and
 * writes it into shared Compose state.
 */
package com.calvovik.app.ui

import android.location.Location
import androidx.compose.runtime.MutableState

/** يحسب المسافة بالأمتار بين الموقع المقيس والنقطة المحددة. */
internal class GeoPointDistanceUpdate(
    private val lat: Double,
    private val lon: Double,
    private val distanceM: MutableState<Int>
) : (Pair<Double, Double>?) -> Unit {
    override fun invoke(it: Pair<Double, Double>?) {
        // A null pair leaves the previous distance value untouched.
        if (it != null) {
            val target = Location("t").apply { latitude = lat; longitude = lon }
            val measured = Location("m").apply { latitude = it.first; longitude = it.second }
            // distanceTo gives float metres, and toInt truncates, so 12.9 becomes 12.
            distanceM.value = measured.distanceTo(target).toInt()
        }
    }
}
