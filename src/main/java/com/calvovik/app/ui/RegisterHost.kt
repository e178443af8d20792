package com.calvovik.app.ui

import com.calvovik.app.data.AppState
import com.calvovik.app.host.HostService
import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Registers this device as a host and reloads the host service; any failure is ignored.
suspend fun registerHost() {
  runCatching {
    val j = Api.registerHost("android-host")
    Prefs.deviceId = j.getString("device_id")
    Prefs.deviceSecret = j.getString("device_secret")
    // Runs on the main thread only after both credentials are saved. Any earlier failure skips it.
    withContext(Dispatchers.Main) {
      AppState.hostRegistered.value = true
      HostService.instance?.reloadHost()
    }
  }
}
