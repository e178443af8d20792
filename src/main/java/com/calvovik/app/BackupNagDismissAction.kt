/*
 * Click handler that hands the backup nag state to backupNagLater, then marks the tab as
 * user-picked and switches to tab 1.
 */
package com.calvovik.app

import androidx.compose.runtime.MutableState

internal class BackupNagDismissAction(
    private val backupNag: MutableState<Boolean>,
    private val userPickedTab: MutableState<Boolean>,
    private val tab: MutableState<Int>,
): Function0<Unit> {
    override fun invoke() {
        backupNagLater(backupNag)
        userPickedTab.value = true
        tab.value = 1
    }
}
