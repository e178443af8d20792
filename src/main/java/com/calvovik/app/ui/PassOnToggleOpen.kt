/*
 * Flips an open or closed flag held in Compose state.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class PassOnToggleOpen(private val open: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        open.value = !open.value
    }
}
