package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.ObjAccess

// Switch handler; copies the value with its first field set to the new state.
internal class ObjectAccessSheetValueChange(private val valueState: MutableState<ObjAccess>) : (Boolean) -> Unit {
    /**
     * copy(it) is positional: it sets whichever field ObjAccess declares first.
     */
    override fun invoke(it: Boolean) =
        setObjectAccessSheetValue(valueState, objectAccessSheetValue(valueState).copy(it))
}
