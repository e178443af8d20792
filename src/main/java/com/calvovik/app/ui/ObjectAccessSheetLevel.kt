package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.ObjAccess

private class ObjectAccessSheetLevel(
    private val state: MutableState<ObjAccess>
) : Function1<Int, Unit> {
    /**
     * Stores level unchecked; any Int, negatives included, goes into the copy.
     */
    override fun invoke(level: Int) {
        state.value = state.value.copy(level = level)
    }
}
