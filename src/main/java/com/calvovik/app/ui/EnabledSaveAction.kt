/*
 * Builds a Boolean callback that calls saveGuestTemplate with CombineEnabledTemplateUpdate, so
 * only the combineEnabled flag takes the toggled value.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

import com.calvovik.app.store.Prefs

internal fun EnabledSaveAction(
    template: Prefs.GuestTemplate,
    bleId: Int?,
    keyId: Int,
    isIncoming: Boolean,
    keyHost: String,
    numId: Int,
    refresh: MutableState<Int>,
): (Boolean) -> Unit =
    { enabled ->
        saveGuestTemplate(template, bleId, keyId, isIncoming, keyHost, numId, refresh, update = CombineEnabledTemplateUpdate(enabled))
    }
