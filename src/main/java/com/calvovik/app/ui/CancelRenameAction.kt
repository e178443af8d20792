/*
 * Invoking it sets the held renameOpen state to false; nothing else changes.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class CancelRenameAction(private val renameOpen: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() { renameOpen.value = false }
}
