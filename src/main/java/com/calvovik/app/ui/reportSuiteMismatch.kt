package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.R

/** Suite mismatch: show the error and clear the busy flag. */
private suspend fun reportSuiteMismatch(
    err: MutableState<Int?>,
    busy: MutableState<Boolean>,
) {
    // err holds one message; any later report replaces this one.
    err.value = R.string.server_suite_mismatch
    busy.value = false
}
