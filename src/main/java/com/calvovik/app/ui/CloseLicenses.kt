/*
 * Callback that sets the held showLicenses flag to false and can be passed wherever a no-argument
 * function is expected.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class CloseLicenses(
    private val showLicenses: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLicenses.value = false
    }
}
