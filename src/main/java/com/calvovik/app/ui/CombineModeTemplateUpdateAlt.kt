package com.calvovik.app.ui

import com.calvovik.app.store.Prefs

internal class CombineModeTemplateUpdateAlt(private val value: String) : Function1<Prefs.GuestTemplate, Prefs.GuestTemplate> {
    /**
     * Replaces only combineMode with the captured string; the input template is copied, not changed.
     */
    override fun invoke(it: Prefs.GuestTemplate): Prefs.GuestTemplate {
        return it.copy(combineMode = value)
    }
}
