package com.calvovik.app.ui

import com.calvovik.app.data.AppState
import com.calvovik.app.host.HostService

// Marks this phone as a registered host and reloads the host service if it is running.
internal suspend fun markHostRegistered(): Unit? {
    AppState.hostRegistered.value = true
    // Returns null when no HostService instance exists, so nothing reloads.
    return HostService.instance?.reloadHost()
}
