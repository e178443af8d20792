/*
 * Invoking it stores the guest's localId with the number's id and label as a triple in
 * guestAutoFor, replacing any previous value.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.GuestNumberInfo
import com.calvovik.app.data.GuestState

private class SetGuestAutoForAction(
    private val g: GuestState,
    private val num: GuestNumberInfo,
    private val guestAutoFor: MutableState<Triple<Int, Int, String>?>
) : Function0<Unit> {
    override fun invoke() {
        guestAutoFor.value = Triple(g.localId, num.id, num.label)
    }
}
