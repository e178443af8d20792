package com.calvovik.app.ui

import com.calvovik.app.store.Prefs

internal class CombineModeTemplateUpdate(private val value: String) : Function1<Prefs.GuestTemplate, Prefs.GuestTemplate> {
    /**
     * Writes the captured string into combineMode, so the text fixed at construction is saved.
     */
    override fun invoke(it: Prefs.GuestTemplate): Prefs.GuestTemplate {
        return it.copy(combineMode = value)
    }
}
