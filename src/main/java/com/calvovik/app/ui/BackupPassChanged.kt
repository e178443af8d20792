/*
 * Text-change callback that writes each new password value into backupPass, replacing the old one.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class BackupPassChanged(
    private val backupPass: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { backupPass.value = it }
}
