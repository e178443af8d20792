/*
 * Renders the body of the restore dialog. It shows an optional data-loss warning with own and
 * guest counts, a general restore warning, a masked password field and, while work runs, a
 * progress bar. When hasSomething is true, it also offers an export button so current data can be
 * saved first. The caller owns the password text and busy flag as shared MutableState. Busy
 * disables the field and button and shows the indicator.
 */
package com.calvovik.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.calvovik.app.R
import com.calvovik.app.store.Backup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun BackupRestoreContent(
    hasSomething: Boolean,
    ownCount: Int,
    guestCount: Int,
    backupPass: MutableState<String>,
    backupBusy: MutableState<Boolean>,
    snack: (String) -> Unit,
    shortPassMsg: String,
    backupScope: CoroutineScope,
    ctx: Context
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The loss warning appears only when data exists, and the two counts fill the string's
        // format arguments.
        if (hasSomething) {
            Text(
                stringResource(R.string.backup_restore_loss, ownCount, guestCount),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error
            )
            Spacer(Modifier.height(8.dp))
        }
        Text(
            stringResource(R.string.backup_restore_warn),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(12.dp))
        // Edits write straight into backupPass, so the caller sees the same text.
        TextField(
            value = backupPass.value,
            onValueChange = { backupPass.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !backupBusy.value,
            label = { Text(stringResource(R.string.backup_pass_ph)) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )
        if (hasSomething) {
            // A password shorter than Backup.MIN_PASSWORD only shows shortPassMsg and leaves busy
            // false, so no job starts.
            TextButton(
                onClick = {
                    val p = backupPass.value
                    if (p.length < Backup.MIN_PASSWORD) snack(shortPassMsg)
                    else {
                        // Busy is set before launching, so the button and field disable on the
                        // next recomposition and a second tap cannot start another job.
                        backupBusy.value = true
                        // backupBusy is passed along, and this content never resets it itself.
                        backupScope.launch { backupExportJob(ctx, snack, p, backupBusy) }
                    }
                },
                enabled = !backupBusy.value
            ) { Text(stringResource(R.string.backup_export)) }
        }
        // The indicator shows for any busy work, whether it was started here or by the caller.
        if (backupBusy.value) {
            Spacer(Modifier.height(10.dp))
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
}
