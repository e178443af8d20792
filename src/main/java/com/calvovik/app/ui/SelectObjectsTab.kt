/*
 * Sets the shared selected-tab state to 0; sibling callbacks use 1, 2 and 3.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

class SelectObjectsTab(private val selectedTab: MutableState<Int>) : () -> Unit {
    override fun invoke() { selectedTab.value = 0 }
}
