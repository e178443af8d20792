/*
 * Saves a picked Level as the template's combineLevel: CombineLevelTemplateUpdate stores the
 * Level's key, and saveGuestAutomationEditor receives that update along with the captured editor
 * context.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.store.Prefs
import kotlin.Unit

internal class SaveCombineLevel(
    private val t: Prefs.GuestTemplate,
    private val bleId: Int?,
    private val keyId: Int,
    private val isIncoming: Boolean,
    private val keyHost: String,
    private val numId: Int,
    private val refresh: MutableState<Int>,
) :
    Function1<Level, Unit> {
    override fun invoke(lv: Level) {
        saveGuestAutomationEditor(t, bleId, keyId, isIncoming, keyHost, numId, refresh, CombineLevelTemplateUpdate(lv))
    }
}
