/*
 * Invoking it sets the held renameOpen state to true.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

private class OpenRenameAction(private val renameOpen: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() { renameOpen.value = true }
}
