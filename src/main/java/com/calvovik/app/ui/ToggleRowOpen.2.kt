package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class ToggleRowOpen(
    private val rowOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Flips on every call, so two clicks in a row leave it unchanged.
        rowOpen.value = !rowOpen.value
    }
}
