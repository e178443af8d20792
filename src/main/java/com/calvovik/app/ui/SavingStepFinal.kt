/*
 * Marks the save progress as the last of three steps.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal fun savingStepFinal(savingStep: MutableState<String>) {
    savingStep.value = "3/3"
}
