/*
 * Callback that sets the tab state to 1 and leaves userPickedTab untouched.
 */
package com.calvovik.app

import androidx.compose.runtime.MutableState

internal class SelectFirstTabAction(private val tab: MutableState<Int>): () -> Unit {
    override fun invoke() {
        tab.value = 1
    }
}
