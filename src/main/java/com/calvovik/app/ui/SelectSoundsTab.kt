/*
 * Sets the shared selected-tab state to 2; sibling callbacks use 0, 1 and 3.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

class SelectSoundsTab(private val selectedTab: MutableState<Int>) : () -> Unit {
    override fun invoke() { selectedTab.value = 2 }
}
