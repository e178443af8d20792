/*
 * Cancels the geo tracker's pending action; does nothing when the host service instance or its
 * tracker is null.
 */
package com.calvovik.app

import com.calvovik.app.host.HostService

internal object CancelGeoCallCountdown : () -> Unit { override fun invoke() { HostService.instance?.geoTracker?.cancelPending() } }
