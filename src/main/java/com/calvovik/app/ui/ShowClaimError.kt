/*
 * Ends the loading state and shows a claim failure by resolving the given string resource id into
 * the claimError state.
 */
package com.calvovik.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

internal class ShowClaimError(
    private val ctx: Context,
    private val msgRes: Int,
    private val loading: MutableState<Boolean>,
    private val savingStep: MutableState<String>,
    private val claimError: MutableState<String?>
) {
    fun run() {
        loading.value = false
        // Clearing the step label removes progress text such as "2/3".
        savingStep.value = ""
        claimError.value = ctx.getString(msgRes)
    }
}
