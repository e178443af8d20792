package com.calvovik.app.ui

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope

/**
 * The confirm button of the import password dialog; a click runs a
 * [BackupClickHandler] built from the captured state.
 */
internal class BackupButtonContent(
    private val backupPass: MutableState<String>,
    private val backupBusy: MutableState<Boolean>,
    private val backupScope: CoroutineScope,
    private val pendingBlob: MutableState<ByteArray?>,
    private val askImportPass: MutableState<Boolean>,
    private val ctx: Context,
    private val badPassMsg: String,
    private val snack: (String) -> Unit,
    private val backupResult: MutableState<String>,
) {
    /**
     * The handler holds the MutableState objects rather than their values, so a click uses the
     * blob and password current at that moment. The busy check keeps a second tap from starting
     * another import.
     */
    @Composable
    operator fun invoke() {
        // enabled once a password is entered and no backup operation is running
        Button(
            onClick = BackupClickHandler(
                backupScope, pendingBlob, backupPass, askImportPass, backupBusy,
                ctx, badPassMsg, snack, backupResult,
            )::invoke,
            enabled = backupPass.value.isNotEmpty() && !backupBusy.value,
        ) {
            Text(stringResource(android.R.string.ok))
        }
    }
}
