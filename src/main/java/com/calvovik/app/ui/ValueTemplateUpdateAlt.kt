package com.calvovik.app.ui

import com.calvovik.app.store.Prefs
import kotlin.jvm.functions.Function1

internal class ValueTemplateUpdateAlt(private val value: String) : Function1<Prefs.GuestTemplate, Prefs.GuestTemplate> {
    /**
     * Replaces only name with the captured string; the input template is copied, not changed.
     */
    override fun invoke(it: Prefs.GuestTemplate): Prefs.GuestTemplate {
        return it.copy(name = value)
    }
}
