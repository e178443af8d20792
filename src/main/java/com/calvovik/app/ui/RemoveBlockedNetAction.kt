package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.store.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** "Remove" tap for one blocked net: drop it from prefs, redraw the list now,
 *  then run the follow-up work in the background. */
internal class RemoveBlockedNetAction(
    private val net: Prefs.BlockedNet,
    private val scope: CoroutineScope,
    private val blockedNets: MutableState<List<Prefs.BlockedNet>>,
) : () -> Unit {
    /**
     * The list is re-read from Prefs after removal, so it shows what is actually stored.
     */
    override fun invoke() {
        Prefs.removeBlockedNet(net.ssid)
        blockedNets.value = Prefs.blockedNets()
        // Persisting runs on IO after the list is redrawn, so the tap never waits for it.
        scope.launch(Dispatchers.IO) {
            persistBlockedNets()
        }
    }
}
