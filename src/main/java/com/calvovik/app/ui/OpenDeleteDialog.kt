/*
 * Function object whose invocation sets the guest BLE delete-dialog flag to true.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class OpenDeleteDialog(
    private val guestBleDeleteOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        guestBleDeleteOpen.value = true
    }
}
