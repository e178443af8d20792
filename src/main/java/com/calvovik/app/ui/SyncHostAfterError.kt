/*
 * Sets the network error message and resyncs the running host service, if any.
 */
package com.calvovik.app.ui

import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.host.HostService

internal fun syncHostAfterError() {
    AppState.errorSnack.value = R.string.network_error
    HostService.instance?.syncHostData()
}
