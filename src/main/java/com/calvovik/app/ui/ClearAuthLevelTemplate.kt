/*
 * Stateless transform that copies a template with auth disabled and authMode set to null.
 */
package com.calvovik.app.ui

import com.calvovik.app.store.Prefs

internal object ClearAuthLevelTemplate : (Prefs.GuestTemplate) -> Prefs.GuestTemplate {
    override fun invoke(it: Prefs.GuestTemplate): Prefs.GuestTemplate = it.copy(authEnabled = false, authMode = null)
}
