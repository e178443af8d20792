package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.store.Prefs

private class GuestEnabledToggleHandler(
    private val template: Prefs.GuestTemplate,
    private val bleId: Int?,
    private val keyId: Int,
    private val isIncoming: Boolean,
    private val keyHost: String,
    private val numId: Int,
    private val refresh: MutableState<Int>
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // Only combineEnabled changes; the rest of the template is kept through copy and saved the shared
        // way.
        saveGuestTemplate(template, bleId, keyId, isIncoming, keyHost, numId, refresh) { g -> g.copy(combineEnabled = it) }
    }
}
