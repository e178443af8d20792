/*
 * Takes no argument when invoked, because the combineMode string is fixed at construction, so each
 * selectable mode needs its own instance to save its value through saveGuestAutomationEditor.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.store.Prefs
import kotlin.Unit

internal class SaveCombineMode(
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
        saveGuestAutomationEditor(t, bleId, keyId, isIncoming, keyHost, numId, refresh, CombineModeTemplateUpdate(value))
    }
}
