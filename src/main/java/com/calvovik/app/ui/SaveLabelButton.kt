/*
 * Shows an empty button that stores the trimmed name as actionKey's override, or null if blank,
 * increments overridesVersion and sets renameOpen to false.
 */
package com.calvovik.app.ui

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calvovik.app.data.AppState
import com.calvovik.app.store.Prefs

@Composable
private fun SaveLabelButton(actionKey: String, renameOpen: MutableState<Boolean>, name: MutableState<String>) {
    // name is not a key, but the handler reads name.value when clicked.
    val save = remember(actionKey, renameOpen) {
        fun(): Unit {
            Prefs.setLabelOverride(actionKey, name.value.trim().ifBlank { null })
            AppState.overridesVersion.value++
            renameOpen.value = false
        }
    }
    Button(onClick = save) {}
}
