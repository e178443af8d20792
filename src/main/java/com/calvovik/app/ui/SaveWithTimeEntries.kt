/*
 * List callback that passes the captured template and key identifiers to saveGuestAutomation with
 * a lambda. The lambda replaces timeEntries wholesale with the given list, so an empty list leaves
 * the copy with no entries.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

import com.calvovik.app.store.Prefs

internal class SaveWithTimeEntries(
    private val t: Prefs.GuestTemplate,
    private val bleId: Int?,
    private val keyId: Int,
    private val isIncoming: Boolean,
    private val keyHost: String?,
    private val numId: Int,
    private val refresh: MutableState<Int>
) : (List<Prefs.TimeEntry>) -> Unit {
    override fun invoke(tes: List<Prefs.TimeEntry>) = saveGuestAutomation(
        t,
        bleId,
        keyId,
        isIncoming,
        keyHost,
        numId,
        refresh
    ) { it.copy(timeEntries = tes) }
}
