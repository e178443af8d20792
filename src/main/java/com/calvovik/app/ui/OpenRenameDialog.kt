/*
 * Function object whose invocation sets the guest BLE rename-dialog flag to true.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class OpenRenameDialog(
    private val guestBleRenameOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        guestBleRenameOpen.value = true
    }
}
