/*
 * Closes the confirm dialog by setting its shared open flag to false.
 */
package com.calvovik.app.ui.components

import androidx.compose.runtime.MutableState

// Confirm dialog: dismiss.
internal class DismissConfirm(private val confirmOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmOpen.value = false
    }
}
