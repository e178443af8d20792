/*
 * Commits the edited state value, then dismisses.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.ObjAccess

internal class ObjectAccessSheetConfirm(
    private val onChange: (ObjAccess) -> Unit,
    private val onDismiss: () -> Unit,
    private val state: MutableState<ObjAccess>
) : Function0<Unit> {
    override fun invoke() {
        // Reads state at call time, passing the latest edits before dismissal.
        onChange(state.value)
        onDismiss()
    }
}
