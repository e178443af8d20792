/*
 * Handles the location result that arrives after location permissions are requested, with the same
 * steps as the plain fetch handler: the flag is cleared, then coordinates go to onChange.
 */
package com.calvovik.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState

/** مُعالِج نتيجة جلب الموقع بعد طلب أذونات الموقع. */
internal class GeoPointPermissionCallback(
    private val onChange: (Double, Double) -> Unit,
    private val snack: (String) -> Unit,
    private val context: Context,
    private val fetching: MutableState<Boolean>
) : (Pair<Double, Double>?) -> Unit {
    override fun invoke(pair: Pair<Double, Double>?) {
        fetching.value = false
        // A null pair is reported as a timeout through snack.
        if (pair != null) onChange(pair.first, pair.second)
        else snack(context.getString(com.calvovik.app.R.string.action_gps_timeout))
    }
}
