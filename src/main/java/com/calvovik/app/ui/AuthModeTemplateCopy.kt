/*
 * Enabling keeps an existing authMode or defaults it to "pin"; disabling sets authMode to null.
 */
package com.calvovik.app.ui

import com.calvovik.app.store.Prefs

internal class AuthModeTemplateCopy(private val en: Boolean) : (Prefs.GuestTemplate) -> Prefs.GuestTemplate {
    override fun invoke(c: Prefs.GuestTemplate): Prefs.GuestTemplate =
        c.copy(authMode = if (en) (c.authMode ?: "pin") else null, authEnabled = en)
}
