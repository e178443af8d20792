/*
 * Invoking it sets the held deleteOpen state to true.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

private class OpenDeleteAction(private val deleteOpen: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() { deleteOpen.value = true }
}
