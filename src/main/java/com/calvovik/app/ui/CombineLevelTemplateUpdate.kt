package com.calvovik.app.ui

import com.calvovik.app.store.Prefs

internal class CombineLevelTemplateUpdate(private val lv: Level) : Function1<Prefs.GuestTemplate, Prefs.GuestTemplate> {
    /**
     * Only combineLevel is replaced, taken from the chosen Level; the input template is copied,
     * not changed.
     */
    override fun invoke(it: Prefs.GuestTemplate): Prefs.GuestTemplate {
        return it.copy(combineLevel = lv.key)
    }
}
