package com.calvovik.app.ui

import com.calvovik.app.host.HostService

// Asks the running host service, if any, to sync pending host keys.
class SyncPendingHostKeysAction : () -> Unit {
  override fun invoke() {
    // Does nothing when no host service instance is running.
    HostService.instance?.syncPendingHostKeys()
  }
}
