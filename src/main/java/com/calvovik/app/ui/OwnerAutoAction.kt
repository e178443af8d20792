/*
 * When invoked, stores the given BLE object itself, not its id, in ownerAutoForBle.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.BleObject

internal class OwnerAutoAction(
    private val b: BleObject,
    private val ownerAutoForBle: MutableState<BleObject?>
) : () -> Unit {
    override fun invoke() {
        ownerAutoForBle.value = b
    }
}
