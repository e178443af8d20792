package com.calvovik.app.ui

import com.calvovik.app.store.Prefs

/**
 * Only combineEnabled changes; every other template field keeps its value.
 */
internal fun CombineEnabledTemplateUpdate(enabled: Boolean): (Prefs.GuestTemplate) -> Prefs.GuestTemplate =
    { it.copy(combineEnabled = enabled) }
