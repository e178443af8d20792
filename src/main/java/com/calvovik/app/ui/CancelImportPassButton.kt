/*
 * Cancel button of the import password prompt, which closes the prompt and clears the pending
 * data.
 */
package com.calvovik.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.calvovik.app.R

/**
 * Cancel is disabled while a backup runs, and it discards the selected file's bytes.
 */
@Composable
internal fun CancelImportPassButton(
    backupBusy: MutableState<Boolean>,
    askImportPass: MutableState<Boolean>,
    pendingBlob: MutableState<ByteArray?>,
) {
    // Remembered without keys, so the handler keeps the first MutableState objects it was given
    // and writes through them on each tap.
    TextButton(
        onClick = remember { { askImportPass.value = false; pendingBlob.value = null } },
        enabled = !backupBusy.value,
        content = { Text(stringResource(R.string.cancel)) },
    )
}
