package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

// The pasted key is invalid: shows the message and closes the add-key dialog.
suspend fun processKeyInvalid(
    snack: (String) -> Unit,
    invalidMsg: String,
    pasteKey: MutableState<String>,
    addKeyOpen: MutableState<Boolean>,
) {
    snack(invalidMsg)
    // Cleared so that the next paste starts from an empty field.
    pasteKey.value = ""
    addKeyOpen.value = false
}
