/*
 * Action that drops the number awaiting delete confirmation by setting the shared state to null.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.HostNumberInfo

internal class ClearConfirmDeleteNumber(
    private val confirmDeleteNumber: MutableState<HostNumberInfo?>,
) : () -> Unit {
    override fun invoke() {
        confirmDeleteNumber.value = null
    }
}
