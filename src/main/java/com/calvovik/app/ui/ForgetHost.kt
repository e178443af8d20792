package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

class ForgetHost(
    private val h: String,
    private val forgetHost: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Only records h in forgetHost; nothing is removed here.
        forgetHost.value = h
    }
}
