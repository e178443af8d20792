/*
 * Clears the fullscreen QR state to null when invoked, as a no-argument callback.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

/** Closes the fullscreen QR. */
internal class ClearQrFullscreen(
    private val qrFullscreen: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        qrFullscreen.value = null
    }
}
