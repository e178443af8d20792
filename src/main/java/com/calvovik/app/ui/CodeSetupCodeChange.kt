/*
 * Handles edits to the code field by storing the new text and clearing any shown error, so an old
 * message disappears once the user types.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

private class CodeSetupCodeChange(
    private val codeState: MutableState<String>,
    private val errorState: MutableState<String?>,
) : ((String) -> Unit) {
    override fun invoke(it: String) { codeState.value = it; errorState.value = null }
}
