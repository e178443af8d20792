/*
 * Handles the Uri chosen for saving a backup. It takes the typed password and clears both password
 * fields. Then, in backupScope, it builds the export with Backup.export on Dispatchers.Default and
 * writes it to the Uri. backupBusy stays true for the whole run and is reset after both success
 * and failure. Success marks the backup done in Prefs and shows doneMsg.
 */
package com.calvovik.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.calvovik.app.R
import com.calvovik.app.host.HostService
import com.calvovik.app.store.Backup
import com.calvovik.app.store.Prefs
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SaveLauncher(
    private val backupScope: CoroutineScope,
    private val backupPass: MutableState<String>,
    private val backupPass2: MutableState<String>,
    private val backupBusy: MutableState<Boolean>,
    private val ctx: Context,
    private val snack: (String) -> Unit,
    private val doneMsg: String,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        // Take the entered password and clear both fields before exporting.
        val pwd = backupPass.value
        // The fields are cleared even when the Uri is null or the password is empty, so no typed
        // password stays in state.
        backupPass.value = ""; backupPass2.value = ""
        if (uri == null || pwd.isEmpty()) return
        backupBusy.value = true
        backupScope.launch {
            try {
                val blob = withContext(Dispatchers.Default) { Backup.export(ctx, pwd) }
                ctx.contentResolver.openOutputStream(uri)?.use { it.write(blob) }
                    ?: throw IOException("no stream")
                Prefs.markBackupDone(); snack(doneMsg)
            } catch (e: Exception) {
                // The error is logged only when a HostService instance exists.
                HostService.getInstance()?.log("backup save: ${e.javaClass.simpleName} ${e.message}")
                snack(ctx.getString(R.string.backup_failed))
            }
            backupBusy.value = false
        }
    }
}
