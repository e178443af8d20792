/*
 * Turns a radius chosen in the editor into a saveGuestTemplate call whose update replaces only
 * radiusM, passing along the template, ids, isIncoming and refresh state.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

import com.calvovik.app.store.Prefs

internal fun RadiusSaveAction(
    template: Prefs.GuestTemplate,
    bleId: Int?,
    keyId: Int,
    isIncoming: Boolean,
    keyHost: String,
    numId: Int,
    refresh: MutableState<Int>,
): (Int) -> Unit =
    { radius ->
        saveGuestTemplate(
            template = template, bleId = bleId, keyId = keyId,
            isIncoming = isIncoming, keyHost = keyHost, numId = numId,
            refresh = refresh, update = RadiusTemplateUpdate(radius),
        )
    }
