package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.ObjAccess

private class ObjectAccessSheetCount(
    private val state: MutableState<ObjAccess>
) : Function1<Int, Unit> {
    /**
     * Replaces only count; zero or negative values are stored as given.
     */
    override fun invoke(count: Int) {
        state.value = state.value.copy(count = count)
    }
}
