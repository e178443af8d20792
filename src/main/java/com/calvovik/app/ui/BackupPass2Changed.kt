/*
 * Text-change callback that writes each new confirmation value into backupPass2, replacing the old
 * one.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class BackupPass2Changed(
    private val backupPass2: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { backupPass2.value = it }
}
