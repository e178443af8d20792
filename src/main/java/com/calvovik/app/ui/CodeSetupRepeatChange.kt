/*
 * Handles edits to the repeat field by storing the new text and clearing any shown error, just as
 * the code field handler does.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

private class CodeSetupRepeatChange(
    private val repeatState: MutableState<String>,
    private val errorState: MutableState<String?>,
) : ((String) -> Unit) {
    override fun invoke(it: String) { repeatState.value = it; errorState.value = null }
}
