/*
 * Cancel button that clears askExportPass through a ResetExportPassAction kept across
 * recompositions.
 */
package com.calvovik.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.calvovik.app.R

internal class CancelExportPassButton(
    private val askExportPass: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // With no keys, remember keeps the first action, which stays bound to the first
        // askExportPass holder even if a different one is passed later.
        val onClick = remember { ResetExportPassAction(askExportPass) }
        TextButton(onClick = onClick, content = { Text(stringResource(R.string.btn_cancel)) })
    }
}
