/*
 * Persists the shared volume state to Prefs, reading its value when invoked.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.store.Prefs

internal class SaveVolume(
    private val volume: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        Prefs.setAppVolume(volume.value)
    }
}
