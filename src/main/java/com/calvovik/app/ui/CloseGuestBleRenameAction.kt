package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

// Closes the guest BLE rename dialog.
class CloseGuestBleRenameAction(private val guestBleRenameOpen: MutableState<Boolean>) : Function0<Unit> {
    /**
     * Only closes the dialog; no label override is written.
     */
    override operator fun invoke() {
        guestBleRenameOpen.value = false
    }
}
