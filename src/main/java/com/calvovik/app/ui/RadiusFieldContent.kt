/*
 * Shows the radius editor for a guest template, wiring its save to RadiusSaveAction with the same
 * ids and refresh.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.calvovik.app.store.Prefs

@Composable
internal fun RadiusFieldContent(
    template: Prefs.GuestTemplate,
    simpleLook: Boolean,
    isIncoming: Boolean,
    bleId: Int?,
    keyId: Int,
    keyHost: String,
    numId: Int,
    refresh: MutableState<Int>,
) {
    // A null radiusM opens at 30; ownerRadiusMaxM is passed as the maximum.
    RadiusEditor(
        radiusM = template.radiusM ?: 30,
        maxRadiusM = template.ownerRadiusMaxM,
        simpleLook = simpleLook,
        isIncoming = isIncoming,
        geoLevel = template.geoLevel,
        onSave = RadiusSaveAction(template, bleId, keyId, isIncoming, keyHost, numId, refresh),
    )
}
