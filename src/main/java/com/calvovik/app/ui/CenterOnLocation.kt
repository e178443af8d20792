package com.calvovik.app.ui

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/** Center the map on the current location fix. No-op while there is no fix. */
internal class CenterOnLocation(
    private val myLoc: MyLocationNewOverlay,
    private val mapView: MapView,
) : () -> Unit {
    override fun invoke() {
        // Without a fix, myLocation is null and the map stays unchanged.
        myLoc.myLocation?.let {
            // Zoom is always set to 18 before panning.
            mapView.controller.setZoom(18.0)
            mapView.controller.animateTo(it)
        }
        return
    }
}
