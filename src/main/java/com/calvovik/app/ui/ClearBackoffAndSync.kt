/*
 * Retry handler: clears the saved retry backoff for this host key, then starts a sync of pending
 * host keys.
 */
package com.calvovik.app.ui

import com.calvovik.app.data.HostKeyInfo
import com.calvovik.app.store.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ClearBackoffAndSync(
    private val key: HostKeyInfo,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        Prefs.clearRetryBackoff("hkey", key.id)
        // Runs on the IO dispatcher in the caller's scope, so invoke returns before the sync
        // finishes.
        scope.launch(Dispatchers.IO) {
            syncPendingHostKeys()
        }
    }
}
