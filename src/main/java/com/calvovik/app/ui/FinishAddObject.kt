/*
 * Completes adding an object: if the server returned a positive id, it records a host number entry
 * in shared app state and saves the whole list, then ends loading and passes any device
 * credentials to the caller.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

import com.calvovik.app.data.AppState
import com.calvovik.app.data.HostNumberInfo
import com.calvovik.app.store.Prefs

import kotlin.jvm.internal.Ref

internal class FinishAddObject(
    private val newId: Int,
    private val targetHost: String,
    private val curType: String,
    private val curPhone: String,
    private val curName: String,
    private val curWhMode: String,
    private val serverDeviceId: Int?,
    private val onCreated: (Pair<String, String>?) -> Unit,
    private val loading: MutableState<Boolean>,
    private val savingStep: MutableState<String>,
    private val deviceCreds: MutableState<Pair<String, String>?>
) {
    fun run() {
        if (newId > 0) {
            // The phone is kept only for call objects and the webhook mode only for webhook
            // objects; other types get an empty phone or a null mode.
            AppState.hostNumbers.add(HostNumberInfo(targetHost, newId, if (curType == "call") curPhone else "", curName, curType, webhookMode = if (curType == "webhook") curWhMode else null, deviceId = serverDeviceId))
            Prefs.saveHostNumbers(AppState.hostNumbers.toList())
        }
        loading.value = false
        savingStep.value = ""
        // deviceCreds stays null unless a pair was stored, so the callback can receive null.
        onCreated(deviceCreds.value)
    }
}
