/*
 * Sets the keys tab state to index 1 when invoked, as a no-argument click callback.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

/** Selects keys tab 1. */
internal class SelectOrgsTab(
    private val keysTab: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        keysTab.value = 1
    }
}
