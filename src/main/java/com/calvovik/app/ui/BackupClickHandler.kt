package com.calvovik.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Confirms the import password: takes the pending blob and the password,
 * clears the dialog state and runs [BackupRunner] on the taken values.
 */
internal class BackupClickHandler(
    private val backupScope: CoroutineScope,
    private val pendingBlob: MutableState<ByteArray?>,
    private val backupPass: MutableState<String>,
    private val askImportPass: MutableState<Boolean>,
    private val backupBusy: MutableState<Boolean>,
    private val ctx: Context,
    private val badPassMsg: String,
    private val snack: (String) -> Unit,
    private val backupResult: MutableState<String>,
) {
    operator fun invoke() {
        // Values are read before the state is cleared, so the dialog closes and the password is
        // wiped even when no blob is pending.
        val blob = pendingBlob.value
        val pass = backupPass.value
        askImportPass.value = false
        pendingBlob.value = null
        backupPass.value = ""
        if (blob == null) return
        // Set before launch so the button disables at once; BackupRunner clears it when it stops.
        backupBusy.value = true
        backupScope.launch {
            BackupRunner(ctx, badPassMsg, snack, blob, pass, backupResult, backupBusy).invoke()
        }
    }
}
