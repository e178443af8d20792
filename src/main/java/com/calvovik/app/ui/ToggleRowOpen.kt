/*
 * Callback that flips the shared row-open flag, so successive calls alternate between open and
 * closed.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

class ToggleRowOpen(private val rowOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { rowOpen.value = !rowOpen.value }
}
