/*
 * Validates and saves a new code when the dialog is submitted. A code that is too short, or that
 * differs from the repeated entry, only sets an error message. Otherwise the code is stored in the
 * background and onDone runs afterwards.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

import com.calvovik.app.store.AppCode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class CodeSetupDialogSubmit(
    private val errMin: String,
    private val errMismatch: String,
    private val scope: CoroutineScope,
    private val codeState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val repeatState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val onDone: () -> Unit,
) : (() -> Unit) {
    override fun invoke() {
        // Length is checked first, so "123" in both fields reports errMin rather than passing the
        // match check.
        if (codeState.value.length < 4) errorState.value = errMin
        else if (codeState.value != repeatState.value) errorState.value = errMismatch
        else {
            // Marks the dialog busy before launching; only cleared after the store finishes.
            busyState.value = true
            scope.launch {
                // Storing the code runs off the main thread
                withContext(Dispatchers.Default) { AppCode.set(codeState.value) }
                // withContext resumes here only after AppCode.set returns, so onDone never runs
                // before the code is stored.
                busyState.value = false
                onDone()
            }
        }
    }
}
