package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

// Text-change handler. Input longer than 500 characters is ignored.
internal class MessageSheetTextChange(private val textState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Longer input is dropped whole, not truncated; the previous draft stays.
        if (it.length <= 500) {
            setMessageSheetText(textState, it)
        }
    }
}
