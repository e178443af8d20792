/*
 * Callback that stores each edited value of the backup pass field in backupPass.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class BackupPassInput(
    private val backupPass: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) { backupPass.value = v }
}
