/*
 * Cancel handler that sets askExportPass to false, whatever its current value.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class ResetExportPassAction(
    private val askExportPass: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { askExportPass.value = false }
}
