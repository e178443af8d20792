/*
 * Ends the loading state and reports a failed object creation through onError as a localized
 * message built from the exception.
 */
package com.calvovik.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.calvovik.app.R

internal class ReportCreateError(
    private val onError: (String) -> Unit,
    private val ctx: Context,
    private val e: Exception,
    private val loading: MutableState<Boolean>,
    private val savingStep: MutableState<String>
) {
    fun run() {
        loading.value = false
        savingStep.value = ""
        // A null exception message becomes an empty string, so the format argument is never null.
        onError(ctx.getString(R.string.add_object_error, e.message ?: ""))
    }
}
