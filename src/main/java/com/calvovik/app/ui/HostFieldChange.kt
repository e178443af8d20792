/*
 * Stores each edit to the host field, trimmed of surrounding whitespace.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

private class HostFieldChange(
    private val hostField: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        hostField.value = input.trim()
    }
}
