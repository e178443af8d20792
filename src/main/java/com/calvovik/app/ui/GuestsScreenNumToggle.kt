/*
 * Click handler that removes n.id from editNums when the captured isOn flag was true, and adds it
 * otherwise.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.HostNumberInfo

internal class GuestsScreenNumToggle(
    private val isOn: Boolean,
    private val n: HostNumberInfo,
    private val editNums: MutableState<Set<Int>>
) : Function0<Unit> {
    override fun invoke() { editNums.value = if (isOn) editNums.value - n.id else editNums.value + n.id }
}
