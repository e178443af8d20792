/*
 * Stores each edit to the code field, trimmed of surrounding whitespace.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

private class CodeFieldChange(
    private val codeField: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        codeField.value = input.trim()
    }
}
