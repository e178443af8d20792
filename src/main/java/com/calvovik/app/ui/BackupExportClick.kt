/*
 * Runs a password-protected backup export when invoked. It takes the typed password, hides the
 * prompt and blanks both fields, raises the busy flag, and exports off the main dispatcher. It
 * then starts the activity built by Backup.shareIntent. A caught failure shows a snackbar instead.
 */
package com.calvovik.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calvovik.app.R
import com.calvovik.app.store.Backup
import com.calvovik.app.store.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class BackupExportClick(
    private val backupScope: CoroutineScope,
    private val backupPass: MutableState<String>,
    private val askExportPass: MutableState<Boolean>,
    private val backupPass2: MutableState<String>,
    private val backupBusy: MutableState<Boolean>,
    private val ctx: Context,
    private val snack: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        // The password is copied first because the field is blanked below, and the coroutine keeps
        // this copy.
        val p = backupPass.value
        // The entered passwords are cleared before the export runs in the background.
        askExportPass.value = false
        backupPass.value = ""
        backupPass2.value = ""
        backupBusy.value = true
        backupScope.launch {
            try {
                val f = withContext(Dispatchers.Default) { Backup.export(ctx, p) }
                ctx.startActivity(Backup.shareIntent(ctx, f))
                // This runs only when both the export and startActivity succeed, so a failed share
                // leaves the backup unmarked.
                Prefs.markBackupDone()
            } catch (e: Exception) {
                snack(ctx.getString(R.string.backup_failed))
            }
            // This is outside the try, so the busy flag clears after success and after any caught
            // Exception.
            backupBusy.value = false
        }
    }
}
