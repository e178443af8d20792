package com.calvovik.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.osmdroid.util.GeoPoint

/** Remove the last drawn line (keeps the area and any other lines). */
internal class UndoLastLine(
    private val lines: SnapshotStateList<List<GeoPoint>>,
    private val version: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // With no lines this does nothing. version is bumped only when a line is removed.
        if (lines.isNotEmpty()) {
            lines.removeAt(lines.size - 1)
            version.bump()
        }
    }
}
