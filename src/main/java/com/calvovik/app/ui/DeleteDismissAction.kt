/*
 * Closes the delete dialog by setting deleteOpen to false and changes nothing else.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class DeleteDismissAction(
    private val deleteOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        deleteOpen.value = false
    }
}
