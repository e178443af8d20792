package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.ObjAccess

internal class ObjectAccessSheetCount(
    private val state: MutableState<ObjAccess>
) : Function1<Int, Unit> {
    /**
     * Replaces only count (the pool); zero or negative values are stored as given.
     */
    override fun invoke(count: Int) {
        state.value = state.value.copy(pool = count)
    }
}
