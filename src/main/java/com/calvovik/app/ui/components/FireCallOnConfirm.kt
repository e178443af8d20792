package com.calvovik.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calvovik.app.data.Action

// Confirm dialog's Call button: close the dialog and fire the call for THIS card's action.
internal class FireCallOnConfirm(private val confirmOpen: MutableState<Boolean>, private val action: Action, private val sentMsg: String, private val ctx: Context, private val corridorMode: Boolean, private val onCall: () -> String) : () -> Unit {
    override fun invoke() {
        // Dialog closes first, so it is already dismissed even if fireCallNow throws.
        confirmOpen.value = false
        fireCallNow(action, sentMsg, ctx, corridorMode, onCall)
    }
}
