/*
 * Closes the export password prompt by setting its shared flag to false.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class AskExportPassDismiss(private val askExportPass: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        askExportPass.value = false
    }
}
