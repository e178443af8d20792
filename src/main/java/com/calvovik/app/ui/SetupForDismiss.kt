/*
 * Closes the setup dialog by clearing setupFor, without setting codeSet.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class SetupForDismiss(
    private val setupFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() { setupFor.value = null }
}
