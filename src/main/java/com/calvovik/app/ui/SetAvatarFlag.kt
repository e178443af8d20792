/*
 * Replaces the host number with matching id by a copy carrying the new hasAvatar value, then
 * increments overridesVersion.
 */
package com.calvovik.app.ui

import com.calvovik.app.data.AppState

/** Ставит `hasAvatar` для номера и увеличивает overridesVersion. */
private suspend fun setAvatarFlag(hasAv: Boolean, numId: Int) {
    val i = AppState.hostNumbers.indexOfFirst { it.id == numId }
    // An unknown numId changes no entry, yet the version below still increments.
    if (i >= 0) AppState.hostNumbers[i] = AppState.hostNumbers[i].copy(hasAvatar = hasAv)
    AppState.overridesVersion.value = AppState.overridesVersion.value + 1
}
