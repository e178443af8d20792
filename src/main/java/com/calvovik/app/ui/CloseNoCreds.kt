/*
 * Callback that sets the held noCredsOpen flag to false and can be passed wherever a no-argument
 * function is expected.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class CloseNoCreds(
    private val noCredsOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        noCredsOpen.value = false
    }
}
