/*
 * Sets the saving progress label to the second of three steps.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

private class SetStepTwo(
    private val savingStep: MutableState<String>
) {
    fun run() {
        savingStep.value = "2/3"
    }
}
