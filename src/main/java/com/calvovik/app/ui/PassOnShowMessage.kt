package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

/** Opens the message sheet for this key. */
internal class PassOnShowMessage(
    private val k: PassedKey,
    private val messageFor: MutableState<PassedKey?>,
) : () -> Unit {
    /**
     * A non-null value selects the key the message sheet shows.
     */
    override fun invoke() {
        messageFor.value = k
    }
}
