/*
 * Turns a checked-state callback into a save: the new Boolean is wrapped as a template update and
 * passed, with the captured editor context, to saveGuestAutomationEditor.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.store.Prefs
import kotlin.Unit
import kotlin.jvm.functions.Function1

internal class SaveCombineEnabled(
    private val t: Prefs.GuestTemplate,
    private val bleId: Int?,
    private val keyId: Int,
    private val isIncoming: Boolean,
    private val keyHost: String,
    private val numId: Int,
    private val refresh: MutableState<Int>,
) :
    Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        // Each toggle builds a fresh update from that call's checked value, while every other
        // argument stays fixed at construction.
        saveGuestAutomationEditor(t, bleId, keyId, isIncoming, keyHost, numId, refresh, CombineEnabledTemplateUpdate(checked))
    }
}
