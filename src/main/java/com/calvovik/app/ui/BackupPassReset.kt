/*
 * Empties both backup pass states before setting askExportPass, so the export pass prompt opens
 * with blank entries.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class BackupPassReset(
    private val backupPass: MutableState<String>,
    private val backupPass2: MutableState<String>,
    private val askExportPass: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        backupPass.value = ""; backupPass2.value = ""; askExportPass.value = true
    }
}
