package com.calvovik.app.ui

import kotlin.math.log10
import kotlin.math.roundToInt

/**
 * The RSSI a lock is heard with at [meters]: log-distance path loss from -59 dBm at 1 m with
 * exponent 2. Nearer gives a larger (less negative) value.
 */
fun metersToRssi(meters: Int): Int = (-59 - 20 * log10(meters.coerceAtLeast(1).toDouble())).roundToInt()
