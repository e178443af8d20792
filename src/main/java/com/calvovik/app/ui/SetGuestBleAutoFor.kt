/*
 * Function object that, when invoked, writes the guest BLE object's local key id, BLE id and label
 * into shared state.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.GuestBleObject

internal class SetGuestBleAutoFor(
    private val gb: GuestBleObject,
    private val bleObjFallback: String,
    private val guestBleAutoFor: MutableState<Triple<Int, Int, String>?>,
) : () -> Unit {
    override fun invoke() {
        guestBleAutoFor.value =
            Triple<Int, Int, String>(
                gb.localKeyId,
                gb.bleId,
                gb.label.ifBlank { bleObjFallback },
            )
    }
}
