/*
 * Callback that confirms the pending geo action; it does nothing when HostService.instance or
 * geoTracker is null.
 */
package com.calvovik.app

import com.calvovik.app.host.HostService

internal object ConfirmGeoPendingAction: Function0<Unit> {
    override fun invoke() {
        HostService.instance?.geoTracker?.confirmPending()
    }
}
