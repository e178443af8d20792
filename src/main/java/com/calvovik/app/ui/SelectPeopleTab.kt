/*
 * Sets the keys tab state to index 0 when invoked, as a no-argument click callback.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

/** Selects keys tab 0. */
internal class SelectPeopleTab(
    private val keysTab: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        keysTab.value = 0
    }
}
