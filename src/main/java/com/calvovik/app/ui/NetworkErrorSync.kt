/*
 * Reports a network error through the global snack, then asks the host service, if an instance
 * exists, to resync.
 */
package com.calvovik.app.ui

import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.host.HostService

internal class NetworkErrorSync : suspend () -> Unit {
  override suspend fun invoke() {
    AppState.errorSnack.value = R.string.network_error
    HostService.getInstance()?.syncHostData()
  }
}
