/*
 * Sets the shared selected-tab state to 3; sibling callbacks use 0, 1 and 2.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

class SelectSystemTab(private val selectedTab: MutableState<Int>) : () -> Unit {
    override fun invoke() { selectedTab.value = 3 }
}
