/*
 * Increments the shared AppState.overridesVersion counter by one, reading and then writing its
 * value.
 */
package com.calvovik.app.ui

import com.calvovik.app.data.AppState

/** Увеличивает overridesVersion. */
private suspend fun bumpOverridesVersion() {
    AppState.overridesVersion.value = AppState.overridesVersion.value + 1
}
