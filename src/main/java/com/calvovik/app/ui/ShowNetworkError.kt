package com.calvovik.app.ui

import com.calvovik.app.R
import com.calvovik.app.data.AppState

internal suspend fun showNetworkError() {
    // Stores the resource id, not resolved text, in the shared error state.
    AppState.errorSnack.value = R.string.network_error
}
