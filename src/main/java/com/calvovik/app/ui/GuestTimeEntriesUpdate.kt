/*
 * A template transform that replaces timeEntries with the captured list and keeps every other
 * field.
 */
package com.calvovik.app.ui

import com.calvovik.app.store.Prefs

private class GuestTimeEntriesUpdate(private val list: List<Prefs.TimeEntry>) : (Prefs.GuestTemplate) -> Prefs.GuestTemplate {
    override fun invoke(it: Prefs.GuestTemplate) = it.copy(timeEntries = list)
}
