package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

class FillEditHost(
    private val h: String,
    private val editHost: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Overwrites whatever text editHost held with h; nothing else changes.
        editHost.value = h
    }
}
