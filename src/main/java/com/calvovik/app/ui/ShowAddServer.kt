/*
 * No-argument callback that only sets addServerOpen to true when invoked.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

class ShowAddServer(
    private val addServerOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        addServerOpen.value = true
    }
}
