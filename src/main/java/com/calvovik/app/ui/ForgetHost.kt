package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

class ForgetHost(
    private val host: String,
    private val forgetHost: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Only records host in forgetHost; nothing is removed here.
        forgetHost.value = host
    }
}
