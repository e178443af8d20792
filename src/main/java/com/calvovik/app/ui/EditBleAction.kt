package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.BleObject

internal class EditBleAction(
    private val bleObject: BleObject,
    private val editBleId: MutableState<Int?>
) : () -> Unit {
    /**
     * Only records bleObject.id in editBleId; nothing else changes here.
     */
    override fun invoke() {
        editBleId.value = bleObject.id
    }
}
