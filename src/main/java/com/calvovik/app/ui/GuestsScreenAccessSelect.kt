/*
 * Click handler that opens access editing for number n by setting accessFor to its id, label and
 * true.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.HostNumberInfo

internal class GuestsScreenAccessSelect(
    private val n: HostNumberInfo,
    private val accessFor: MutableState<Triple<Int, String, Boolean>?>
) : Function0<Unit> {
    override fun invoke() { accessFor.value = Triple(n.id, n.label, true) }
}
