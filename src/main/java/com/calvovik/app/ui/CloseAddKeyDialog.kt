/*
 * Hides the add-key dialog and empties the pasted key, so reopening starts blank.
 */
package com.calvovik.app.ui

internal class CloseAddKeyDialog(private val addKeyOpen: androidx.compose.runtime.MutableState<Boolean>,private val pasteKey: androidx.compose.runtime.MutableState<String>): () -> Unit {
    override fun invoke() { addKeyOpen.value = false; pasteKey.value = "" }
}
