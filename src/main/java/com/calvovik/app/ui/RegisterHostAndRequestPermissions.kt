/*
 * Marks the host as registered and reloads it in the running HostService; for call objects it also
 * asks for the phone permissions needed to place and answer calls.
 */
package com.calvovik.app.ui

import android.Manifest

import androidx.activity.compose.ManagedActivityResultLauncher

import com.calvovik.app.data.AppState
import com.calvovik.app.host.HostService

internal class RegisterHostAndRequestPermissions(
    private val curType: String,
    private val phonePermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) {
    fun run() {
        AppState.hostRegistered.value = true
        // If getInstance() returns null, the safe call skips the reload.
        HostService.getInstance()?.reloadHost()
        if (curType == "call") {
            phonePermLauncher.launch(arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_PHONE_STATE))
        }
    }
}
