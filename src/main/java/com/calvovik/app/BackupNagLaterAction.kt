/*
 * Callback that only hands the backup nag state to backupNagLater.
 */
package com.calvovik.app

import androidx.compose.runtime.MutableState

internal class BackupNagLaterAction(private val backupNag: MutableState<Boolean>): Function0<Unit> {
    override fun invoke() {
        backupNagLater(backupNag)
    }
}
