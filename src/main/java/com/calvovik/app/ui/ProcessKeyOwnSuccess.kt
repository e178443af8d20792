package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

// The pasted key was accepted as own key: shows the message and closes the add-key dialog.
suspend fun processKeyOwnSuccess(
    snack: (String) -> Unit,
    ownMsg: String,
    pasteKey: MutableState<String>,
    addKeyOpen: MutableState<Boolean>,
) {
    snack(ownMsg)
    // Cleared so that the dialog starts empty when reopened.
    pasteKey.value = ""
    addKeyOpen.value = false
}
