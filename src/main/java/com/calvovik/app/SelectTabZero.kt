/*
 * Marks the tab as user-picked and sets the shared tab index to 0.
 */
package com.calvovik.app

import androidx.compose.runtime.MutableState

internal class SelectTabZero(val userPickedTab: MutableState<Boolean>, val tab: MutableState<Int>) :
    () -> Unit {
    override fun invoke() {
        userPickedTab.value = true
        tab.value = 0
    }
}
