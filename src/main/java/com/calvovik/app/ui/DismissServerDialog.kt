/*
 * Closes the server dialog via SettingsScreenActions.closeServerDialog; unlike DismissUnlessBusy,
 * it ignores any busy flag.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class DismissServerDialog(
    private val addServerOpen: MutableState<Boolean>,
    private val editHost: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        SettingsScreenActions.closeServerDialog(addServerOpen, editHost)
    }
}
