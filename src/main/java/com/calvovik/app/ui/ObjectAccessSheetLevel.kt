package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.ObjAccess

internal class ObjectAccessSheetLevel(
    private val state: MutableState<ObjAccess>
) : Function1<Int, Unit> {
    /**
     * Stores level (the depth) unchecked; any Int, negatives included, goes into the copy.
     */
    override fun invoke(level: Int) {
        state.value = state.value.copy(depth = level)
    }
}
