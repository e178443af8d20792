package com.calvovik.app.ui

import com.calvovik.app.host.HostService

/** Asks the running host service, if there is one, to deliver its
 * pending host keys. Does nothing when no host service is running. */
internal suspend fun syncPendingHostKeys() {
    HostService.instance?.syncPendingHostKeys()
}
