/*
 * Sets the shared selected-tab state to 1; sibling callbacks use 0, 2 and 3.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

class SelectKeysTab(private val selectedTab: MutableState<Int>) : () -> Unit {
    override fun invoke() { selectedTab.value = 1 }
}
