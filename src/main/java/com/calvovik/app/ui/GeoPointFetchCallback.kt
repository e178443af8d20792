/*
 * Handles a location fetch result by clearing the fetching flag, then passing the coordinates to
 * onChange or showing the timeout message.
 */
package com.calvovik.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState

/** مُعالِج نتيجة جلب الموقع. */
internal class GeoPointFetchCallback(
    private val onChange: (Double, Double) -> Unit,
    private val snack: (String) -> Unit,
    private val context: Context,
    private val fetching: MutableState<Boolean>
) : (Pair<Double, Double>?) -> Unit {
    override fun invoke(pair: Pair<Double, Double>?) {
        // Cleared first, so the flag drops on both success and null.
        fetching.value = false
        if (pair != null) onChange(pair.first, pair.second)
        else snack(context.getString(com.calvovik.app.R.string.action_gps_timeout))
    }
}
