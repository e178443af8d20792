/*
 * Strips line breaks from typed name text and keeps at most 64 characters before storing it in
 * shared state.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class AddObjectSheetNameHandler(
    private val nameState: MutableState<String>,
): (String) -> Unit {

    override fun invoke(text: String) {
        text.replace("\n", "")
            .replace("\r", "")
            .take(64)
            .also { nameState.value = it }
    }
}
