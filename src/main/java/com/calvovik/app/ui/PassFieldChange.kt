/*
 * Stores each pass field edit as typed; unlike the host, mail and code handlers, it doesn't trim.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

private class PassFieldChange(
    private val passField: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        passField.value = input
    }
}
