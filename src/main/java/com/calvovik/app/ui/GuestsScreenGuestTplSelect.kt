/*
 * Click handler that stores a TplTarget in guestTplFor, built from key k's host and id and number
 * n's id and label.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.HostKeyInfo
import com.calvovik.app.data.HostNumberInfo

internal class GuestsScreenGuestTplSelect(
    private val k: HostKeyInfo,
    private val n: HostNumberInfo,
    private val guestTplFor: MutableState<TplTarget?>
) : Function0<Unit> {
    override fun invoke() { guestTplFor.value = TplTarget(k.host, k.id, n.id, n.label) }
}
