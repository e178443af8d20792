/*
 * Closes the dialog tied to askOldFor by setting that state to null.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class AskOldForDismiss(
    private val askOldFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() { askOldFor.value = null }
}
