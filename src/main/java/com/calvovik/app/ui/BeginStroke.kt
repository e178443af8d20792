package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import org.osmdroid.util.GeoPoint

/** Start framing a stroke. Requires a drawn area and the line limit not yet
 *  reached. An existing stroke is discarded. */
internal class BeginStroke(
    private val gate: MutableState<GeoPoint?>,
    private val limit: Boolean,
    private val stroke: SnapshotStateList<Offset>,
    private val drawing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // With no area, or at the limit, nothing changes, including an existing stroke.
        if (gate.value != null && !limit) {
            // Clearing first keeps points from an earlier stroke out of the new one.
            stroke.clear()
            drawing.value = true
        }
        return
    }
}
