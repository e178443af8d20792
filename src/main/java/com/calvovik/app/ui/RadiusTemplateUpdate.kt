/*
 * Returns a template transform that copies the input with radiusM replaced.
 */
package com.calvovik.app.ui

import com.calvovik.app.store.Prefs

internal fun RadiusTemplateUpdate(newR: Int): (Prefs.GuestTemplate) -> Prefs.GuestTemplate =
    { it.copy(radiusM = newR) }
