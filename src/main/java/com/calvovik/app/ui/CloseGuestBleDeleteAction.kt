package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

// Closes the guest BLE delete dialog.
class CloseGuestBleDeleteAction(private val guestBleDeleteOpen: MutableState<Boolean>) : Function0<Unit> { override operator fun invoke() { guestBleDeleteOpen.value = false } }
