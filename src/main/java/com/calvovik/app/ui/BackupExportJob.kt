/*
 * Builds backup bytes from pass on the Default dispatcher, starts a share activity with them, and
 * only then marks the backup done.
 */
package com.calvovik.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState

import com.calvovik.app.R
import com.calvovik.app.store.Backup
import com.calvovik.app.store.Prefs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun backupExportJob(
    ctx: Context,
    snack: (String) -> Unit,
    pass: String,
    backupBusy: MutableState<Boolean>,
) {
    // An exception at any step skips the steps after it and shows the failure snack.
    try {
        val bytes = withContext(Dispatchers.Default) { Backup.export(ctx, pass) }
        ctx.startActivity(Backup.shareIntent(ctx, bytes))
        Prefs.markBackupDone()
    } catch (e: Exception) { snack(ctx.getString(R.string.backup_failed)) }
    // Reached after both success and a caught exception, so the busy flag is cleared either way.
    backupBusy.value = false
}
