/*
 * Closes the server dialog via SettingsScreenActions.closeServerDialog, but only when busy is
 * false; while busy, a dismiss does nothing.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class DismissUnlessBusy(
    private val busy: MutableState<Boolean>,
    private val addServerOpen: MutableState<Boolean>,
    private val editHost: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (!busy.value) {
            SettingsScreenActions.closeServerDialog(addServerOpen, editHost)
        }
    }
}
