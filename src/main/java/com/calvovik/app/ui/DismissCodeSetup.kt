/*
 * Cancel callback that only sets the shared dialog flag to false and leaves the template
 * unchanged.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class DismissCodeSetup(private val codeSetupOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = AuthCodeSection.writeCodeSetupOpen(codeSetupOpen, open = false)
}
