/*
 * Handles a guest WiFi level choice by saving a copy of the template with wifiLevel set to the
 * level's key, through the shared saveGuestTemplate path.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.store.Prefs

/** مُعالِج تغيير مستوى WiFi لضيف. */
internal class GuestWifiLevelHandler(
    private val template: Prefs.GuestTemplate,
    private val bleId: Int?,
    private val keyId: Int,
    private val isIncoming: Boolean,
    private val keyHost: String,
    private val numId: Int,
    private val refresh: MutableState<Int>
) : (Level) -> Unit {
    override fun invoke(it: Level) {
        // The template, identifiers and refresh state captured at construction are the ones used.
        saveGuestTemplate(template, bleId, keyId, isIncoming, keyHost, numId, refresh) { g -> g.copy(wifiLevel = it.key) }
    }
}
