/*
 * Dismiss handler that sets the shared confirm-delete state to null, clearing any pending delete
 * confirmation.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.HostKeyInfo

internal class ClearConfirmDeleteKey(
    private val confirmDeleteKey: MutableState<HostKeyInfo?>,
) : () -> Unit {
    override fun invoke() {
        confirmDeleteKey.value = null
    }
}
