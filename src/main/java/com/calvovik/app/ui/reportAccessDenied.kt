package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.R

/** Access denied: show the error and clear the busy flag. */
private suspend fun reportAccessDenied(
    err: MutableState<Int?>,
    busy: MutableState<Boolean>,
) {
    // err holds one message; any later report replaces this one.
    err.value = R.string.server_access_denied
    busy.value = false
}
