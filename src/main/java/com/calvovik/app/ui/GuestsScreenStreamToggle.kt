/*
 * Switch handler that records the new boolean for number n in editStream, replacing any earlier
 * entry for n.id.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.HostNumberInfo

internal class GuestsScreenStreamToggle(
    private val n: HostNumberInfo,
    private val editStream: MutableState<Map<Int, Boolean>>
) : Function1<Boolean, Unit> {
    override fun invoke(b: Boolean) { editStream.value = editStream.value + (n.id to b) }
}
