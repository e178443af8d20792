/*
 * Stops a save at the object limit, clearing loading and step text.
 */
package com.calvovik.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calvovik.app.R
import com.calvovik.app.data.AppState

internal fun saveLimitReached(
    ctx: Context,
    lim: Int,
    loading: MutableState<Boolean>,
    savingStep: MutableState<String>,
) {
    loading.value = false
    savingStep.value = ""
    // lim fills the string resource's format argument in the shared message.
    AppState.limitReachedMsg.value = ctx.getString(R.string.add_object_limit_reached, lim)
}
