package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

class FillEditHost(
    private val host: String,
    private val editHost: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Overwrites whatever text editHost held with host; nothing else changes.
        editHost.value = host
    }
}
