package com.calvovik.app.ui

import com.calvovik.app.store.Prefs

// Sets confirmEnabled and its nullable override requireConfirmation to the same value.
internal class TemplateEnabledCopy(private val en: Boolean) : (Prefs.GuestTemplate) -> Prefs.GuestTemplate {
    /**
     * Setting both keeps the override from contradicting the new flag.
     */
    override fun invoke(c: Prefs.GuestTemplate): Prefs.GuestTemplate =
        c.copy(confirmEnabled = en, requireConfirmation = en)
}
