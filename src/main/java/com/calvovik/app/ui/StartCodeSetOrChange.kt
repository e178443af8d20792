package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class StartCodeSetOrChange(
    private val codeSet: MutableState<Boolean>,
    private val askOldFor: MutableState<String?>,
    private val setupFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Any in-app code change requires proving the OLD code first; only if no code
        // is set yet do we go straight to setup.
        if (codeSet.value) askOldFor.value = "change" else setupFor.value = "set"
    }
}
