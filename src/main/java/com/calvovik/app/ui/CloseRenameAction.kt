/*
 * Invoking it sets the held renameOpen state to false.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

private class CloseRenameAction(private val renameOpen: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() { renameOpen.value = false }
}
