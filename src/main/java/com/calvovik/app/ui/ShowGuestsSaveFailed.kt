package com.calvovik.app.ui

import com.calvovik.app.R
import com.calvovik.app.data.AppState

// Shows the "guests save failed" snackbar.
internal suspend fun showGuestsSaveFailed() {
    // Stores a string resource id, so no Context is needed here.
    AppState.errorSnack.value = R.string.guests_save_failed
}
