/*
 * Click action that stores its guest key in shared state as the key awaiting deletion.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.store.Prefs

internal class AskDeleteGuestKey(
    private val gk: Prefs.GuestKey,
    private val deletingGk: MutableState<Prefs.GuestKey?>,
) : () -> Unit {
    override fun invoke() {
        deletingGk.value = gk
    }
}
