package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.BleObject

// Adds or removes the BLE object's id from the edited selection when its checkbox changes.
internal class BleSelectionToggle(
    private val ble: BleObject,
    private val editBles: MutableState<Set<Int>>,
) : (Boolean) -> Unit {
    override fun invoke(newChecked: Boolean) {
        // Builds a new set, so the state changes; re-adding an id or removing an absent one does
        // nothing.
        editBles.value = if (newChecked) editBles.value + ble.id else editBles.value - ble.id
    }
}
