/*
 * Copies each toggle value straight into the shared hang-up enabled state, with no checks.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class HangupEnabledHandler(
    private val hangupEnabledState: MutableState<Boolean>,
): (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        hangupEnabledState.value = enabled
    }
}
