package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.ObjAccess

internal class ObjectAccessSheetToggle(
    private val state: MutableState<ObjAccess>
) : Function1<Boolean, Unit> {
    /**
     * Maps the switch onto level (the depth): true sets 1, false sets 0.
     */
    override fun invoke(allowDelegate: Boolean) {
        state.value = state.value.copy(depth = if (allowDelegate) 1 else 0)
    }
}
