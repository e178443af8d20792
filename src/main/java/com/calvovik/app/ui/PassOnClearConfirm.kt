/*
 * Dismisses the revoke confirmation dialog by clearing the key it is shown for.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class PassOnClearConfirm(
    private val confirmDelete: MutableState<PassedKey?>,
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = null
    }
}
