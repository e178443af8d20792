package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.AppState
import com.calvovik.app.fcm.FcmTopics
import com.calvovik.app.host.HostService
import com.calvovik.app.store.Prefs

internal class DeleteGuestKey(
    private val gk: Prefs.GuestKey,
    private val snack: (String) -> Unit,
    private val removedMsg: String,
    private val keys: MutableState<List<Prefs.GuestKey>>,
    private val deletingGk: MutableState<Prefs.GuestKey?>,
) : () -> Unit {
    override fun invoke() {
        partsOf(keys, gk).forEach { part ->
            // Stop receiving the deleted guest's pushes.
            FcmTopics.unsubscribe(part.key)
            // Clear the per-key local name override.
            Prefs.setGuestKeyLabelOverride(part.localId, null)
            Prefs.removeGuestKey(part.localId)
            // Tear down its runtime in the running service, if any.
            HostService.getInstance()?.removeGuestRuntime(part.localId)
            // Drop its in-memory state.
            AppState.removeGuest(part.localId)
        }
        // Bump the version so observers of the action order refresh.
        AppState.actionOrderVersion.value++
        keys.value = Prefs.getGuestKeys()
        snack(removedMsg)
        deletingGk.value = null
    }
}
