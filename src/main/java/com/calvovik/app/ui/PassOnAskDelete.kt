package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

/** Opens the revoke confirmation dialog for this guest key. */
internal class PassOnAskDelete(
    private val k: PassedKey,
    private val confirmDelete: MutableState<PassedKey?>,
) : () -> Unit {
    override fun invoke() {
        // The confirm and clear actions both reset this back to null.
        confirmDelete.value = k
    }
}
