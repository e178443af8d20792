/*
 * Uploads the built text as a crash report tagged fcm-diag, along with the device maker and model,
 * then shows the given message through the snack callback. If anything fails, the shared error
 * snack is set to the network-error string instead.
 */
package com.calvovik.app.ui

import android.os.Build
import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.net.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendCrashReport(sb: StringBuilder, snack: (String) -> Unit, logSentMsg: String) {
    try {
        Api.crashReport(sb.toString(), "fcm-diag", "${Build.MANUFACTURER} ${Build.MODEL}")
        // Only the UI callback and the AppState write are switched to the main dispatcher; the
        // upload runs on the caller's dispatcher.
        withContext(Dispatchers.Main) { snack(logSentMsg) }
    } catch (_: Throwable) {
        // Any failure while sending or confirming is reported as a network error.
        withContext(Dispatchers.Main) { AppState.errorSnack.value = R.string.network_error }
    }
}
