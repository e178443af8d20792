package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

private class CodeSetupAChange(
    private val aState: MutableState<String>,
    private val errorState: MutableState<String?>,
) : ((String) -> Unit) {
    /**
     * Any edit to the first entry clears the shown error message.
     */
    override fun invoke(it: String) { aState.value = it; errorState.value = null }
}
