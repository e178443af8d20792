package com.calvovik.app.ui

import com.calvovik.app.R
import com.calvovik.app.data.AppState

// Shows the network error snackbar.
internal suspend fun showNetworkError() {
    // Stores the resource id, not resolved text, in the shared error state.
    // Stores a string resource id, so no Context is needed here.
    AppState.errorSnack.value = R.string.network_error
}
