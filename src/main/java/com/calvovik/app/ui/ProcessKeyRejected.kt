package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.R
import com.calvovik.app.data.AppState

// The key could not be bound: publishes the matching message and closes the add-key dialog.
suspend fun processKeyRejected(
    bindErr: String,
    pasteKey: MutableState<String>,
    addKeyOpen: MutableState<Boolean>,
) {
    // Only the exact code "needs_new_key" selects key_needs_new; any other error shows
    // key_already_bound.
    AppState.keyRejected.value = if (bindErr == "needs_new_key") {
        R.string.key_needs_new
    } else {
        R.string.key_already_bound
    }
    pasteKey.value = ""
    addKeyOpen.value = false
}
