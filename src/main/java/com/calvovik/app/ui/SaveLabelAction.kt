/*
 * Saves the trimmed name as actionKey's label override, or null when blank, increments
 * overridesVersion, then sets renameOpen to false.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.AppState
import com.calvovik.app.store.Prefs

internal class SaveLabelAction(
    private val actionKey: String,
    private val name: MutableState<String>,
    private val renameOpen: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        Prefs.setLabelOverride(actionKey, name.value.trim().ifBlank { null })
        AppState.overridesVersion.value++
        renameOpen.value = false
    }
}
