package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.ble.BleScanRegistrar
import com.calvovik.app.data.AppState
import com.calvovik.app.data.GuestBleObject
import com.calvovik.app.host.HostService
import com.calvovik.app.store.Prefs

// onClick of the guest BLE delete confirmation: hides the object, drops its label and removes it from the list.
class GuestBleRemoveAction(
    private val gb: GuestBleObject,
    private val labelKey: String,
    private val snack: (String) -> Unit,
    private val removedMsg: String,
    private val guestBleDeleteOpen: MutableState<Boolean>,
) : Function0<Unit> { override operator fun invoke() {
        // Hidden by local key id and BLE id, the same pair the list filter matches on.
        Prefs.setIncomingBleHidden(gb.localKeyId, gb.bleId, true)
        Prefs.setLabelOverride(labelKey, null)
        // Removes every entry with this local key id and BLE id, not only this instance.
        AppState.guestBleObjects.removeAll(
            GuestBleMatchFilter(
                gb,
            ),
        )
        // Refresh BLE scan registration if the host service is running; failures are ignored.
        try { HostService.instance?.let { BleScanRegistrar.ensure(it) } } catch (e: Throwable) {}
        // Bump versions so labels and action order are re-read.
        AppState.overridesVersion.value += 1
        AppState.actionOrderVersion.value += 1
        snack(removedMsg)
        // The dialog closes only after all the steps above have run.
        guestBleDeleteOpen.value = false
    } }
