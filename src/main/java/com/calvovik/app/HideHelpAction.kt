/*
 * Callback that hides help by setting the shared showHelp state to false.
 */
package com.calvovik.app

import androidx.compose.runtime.MutableState

internal class HideHelpAction(private val showHelp: MutableState<Boolean>): Function0<Unit> {
    override fun invoke() {
        showHelp.value = false
    }
}
