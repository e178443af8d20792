/*
 * Click handler that flips the shared actions-open flag between true and false.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class ToggleActionsOpen(
    private val actionsOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { actionsOpen.value = !actionsOpen.value }
}
