/*
 * Click handler that stores a new TplTarget in callCfgFor, built from key k's host and id and
 * number n's id and label.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.HostKeyInfo
import com.calvovik.app.data.HostNumberInfo

internal class GuestsScreenCallCfgSelect(
    private val k: HostKeyInfo,
    private val n: HostNumberInfo,
    private val callCfgFor: MutableState<TplTarget?>
) : Function0<Unit> {
    override fun invoke() { callCfgFor.value = TplTarget(k.host, k.id, n.id, n.label) }
}
