/*
 * Template transform that returns a copy with authLevel set to the given Level's key.
 */
package com.calvovik.app.ui

import com.calvovik.app.store.Prefs

internal class AuthLevelTemplateUpdate(private val lv: Level) : (Prefs.GuestTemplate) -> Prefs.GuestTemplate {
    override fun invoke(c: Prefs.GuestTemplate): Prefs.GuestTemplate = c.copy(authLevel = lv.key)
}
