/*
 * Sets the shared relocate flag true, then calls bump on the shared version state.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Switch to relocating the drawn area. */
internal class RelocateAction(
    private val relocate: MutableState<Boolean>,
    private val version: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        relocate.value = true
        version.bump()
    }
}
