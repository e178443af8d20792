package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.AppState

/**
 * Marks [org] for delete confirmation by setting [confirmDeleteOrg].
 */
internal class ConfirmDeleteOrg(
    private val org: AppState.KnownOrg,
    private val confirmDeleteOrg: MutableState<AppState.KnownOrg?>,
) : () -> Unit {
    override fun invoke() {
        // Only records the org awaiting confirmation. Nothing is deleted by this call.
        confirmDeleteOrg.value = org
    }
}
