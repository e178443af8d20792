/*
 * When invoked, records the BLE object's id in infoBleId and changes nothing else.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.BleObject

internal class InfoBleAction(
    private val b: BleObject,
    private val infoBleId: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        infoBleId.value = b.id
    }
}
