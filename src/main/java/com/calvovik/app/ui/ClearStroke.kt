/*
 * Empties the shared stroke list in place, so every holder of that same list sees it cleared, then
 * sets the drawing flag false.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset

/** Erase the current stroke and leave drawing mode. */
internal class ClearStroke(
    private val stroke: SnapshotStateList<Offset>,
    private val drawing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        stroke.clear()
        drawing.value = false
        return
    }
}
