/*
 * Flips rowOpen on each call, so true becomes false and false becomes true.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class RowToggleAction(
    private val rowOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        rowOpen.value = !rowOpen.value
    }
}
