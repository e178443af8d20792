package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.store.Prefs
import kotlin.Unit

/**
 * Saves the value captured at construction as the template combineMode, using the other captured context
 * to locate the editor entry.
 */
internal class SaveCombineModeAlt(
    private val value: String,
    private val t: Prefs.GuestTemplate,
    private val bleId: Int?,
    private val keyId: Int,
    private val isIncoming: Boolean,
    private val keyHost: String,
    private val numId: Int,
    private val refresh: MutableState<Int>,
) :
    Function0<Unit> {
    override fun invoke() {
        saveGuestAutomationEditor(t, bleId, keyId, isIncoming, keyHost, numId, refresh, CombineModeTemplateUpdateAlt(value))
    }
}
