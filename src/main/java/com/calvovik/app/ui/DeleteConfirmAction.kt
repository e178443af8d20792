/*
 * Confirms a deletion in order: hides the guest's incoming object, clears the action's label
 * override, bumps two shared version counters, shows the removed message and finally closes the
 * dialog.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.AppState
import com.calvovik.app.data.GuestNumberInfo
import com.calvovik.app.data.GuestState
import com.calvovik.app.store.Prefs

internal class DeleteConfirmAction(
    private val guest: GuestState,
    private val num: GuestNumberInfo,
    private val actionKey: String,
    private val snack: (String) -> Unit,
    private val removedMsg: String,
    private val deleteOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        Prefs.setIncomingObjectHidden(guest.localId, num.id, true)
        Prefs.setLabelOverride(actionKey, null)
        // Each counter rises by one, for example from 4 to 5, so any code reading it sees a new
        // value.
        AppState.overridesVersion.value = AppState.overridesVersion.value + 1
        AppState.actionOrderVersion.value = AppState.actionOrderVersion.value + 1
        snack(removedMsg)
        deleteOpen.value = false
    }
}
