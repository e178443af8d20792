/*
 * Draws a row with two backup actions, a filled export button and a text save button, sharing one
 * enable rule: the caller's tooShort flag must be false and both password entries must match. Each
 * click handler is built from the shared state holders: export receives the scope, both passwords,
 * the ask and busy flags, the context and the snack callback, while save receives the document
 * launcher and the ask flag.
 */
package com.calvovik.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calvovik.app.R
import kotlinx.coroutines.CoroutineScope

internal class BackupButtonsRow(
    private val tooShort: Boolean,
    private val backupPass: MutableState<String>,
    private val backupPass2: MutableState<String>,
    private val backupScope: CoroutineScope,
    private val askExportPass: MutableState<Boolean>,
    private val backupBusy: MutableState<Boolean>,
    private val ctx: Context,
    private val snack: (String) -> Unit,
    private val saveLauncher: ManagedActivityResultLauncher<String, Uri?>,
) {
    @Composable
    operator fun invoke() {
        // Equality alone does not block empty input: "" == "" is true, so with two empty fields
        // only tooShort keeps the buttons disabled.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Both actions need a long enough password typed identically twice.
            Button(
                onClick = BackupExportClick(backupScope, backupPass, askExportPass, backupPass2, backupBusy, ctx, snack),
                enabled = !tooShort && backupPass.value == backupPass2.value,
                content = { Text(stringResource(R.string.backup_send)) },
            )
            Spacer(Modifier.width(4.dp))
            // Both handlers are new objects on every recomposition, unlike the remembered one in
            // CancelExportPassButton.
            TextButton(
                onClick = SaveBackupClick(saveLauncher, askExportPass),
                enabled = !tooShort && backupPass.value == backupPass2.value,
                content = { Text(stringResource(R.string.backup_save_current)) },
            )
        }
    }
}
