/*
 * Action that resets the guest key awaiting deletion to null.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.store.Prefs

internal class ClearDeletingGuestKey(
    private val deletingGk: MutableState<Prefs.GuestKey?>,
) : () -> Unit {
    override fun invoke() {
        deletingGk.value = null
    }
}
