package com.calvovik.app.ui

import com.calvovik.app.host.HostService

/** Syncs the host data through the running host service, if any, and
 * then shows [clonedMsg] through [snack]. */
internal suspend fun syncHostDataAndSnack(
    snack: (String) -> Unit,
    clonedMsg: String,
) {
    HostService.instance?.syncHostData()
    // The snack shows even when no host service ran the sync.
    snack(clonedMsg)
}
