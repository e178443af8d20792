/*
 * Click handler that flips b.id in editBles using the shared flag captured at creation: it removes
 * the id when the flag is true and adds it otherwise.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.BleObject

internal class GuestsScreenBleToggle(
    private val shared: Boolean,
    private val b: BleObject,
    private val editBles: MutableState<Set<Int>>
) : Function0<Unit> {
    override fun invoke() { editBles.value = if (shared) editBles.value - b.id else editBles.value + b.id }
}
