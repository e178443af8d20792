/*
 * Sets the keys tab state to index 2 when invoked, as a no-argument click callback.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

/** Selects keys tab 2. */
internal class SelectPresetsTab(
    private val keysTab: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        keysTab.value = 2
    }
}
