/*
 * Stores each edit to the mail field, trimmed of surrounding whitespace.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

private class MailFieldChange(
    private val mailField: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        mailField.value = input.trim()
    }
}
