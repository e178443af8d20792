/*
 * Writes the given seconds into the shared state unchanged; no range check happens here.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class HangupSecHandler(
    private val hangupSecState: MutableState<Int>,
): (Int) -> Unit {

    override fun invoke(seconds: Int) {
        hangupSecState.value = seconds
    }
}
