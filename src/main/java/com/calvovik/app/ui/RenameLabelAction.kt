package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.AppState
import com.calvovik.app.store.Prefs

// Saves the entered name as label override for the action key and closes the rename dialog.
class RenameLabelAction(
    private val labelKey: String,
    private val name: MutableState<String>,
    private val guestBleRenameOpen: MutableState<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        // Surrounding whitespace is dropped, so "  Gate " is stored as "Gate".
        val t = name.value.trim()
        Prefs.setLabelOverride(labelKey, if (t.isBlank()) null else t)  // A blank name clears the override.
        // Bumped after saving so that label readers pick up the new name.
        AppState.overridesVersion.value += 1
        guestBleRenameOpen.value = false
    }
}
