/*
 * Uploads logs tagged manual-logs, then on the main thread shows sendLogsOk if sendLogs returned
 * true, else sendLogsEmpty. Nothing is caught here, so exceptions reach the caller.
 */
package com.calvovik.app.ui

import android.content.Context
import com.calvovik.app.util.Diagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendLogsAndNotify(ctx: Context, snack: (String) -> Unit, sendLogsOk: String, sendLogsEmpty: String) {
    val sent = Diagnostics.sendLogs(ctx, "manual-logs")
    withContext(Dispatchers.Main) { snack(if (sent) sendLogsOk else sendLogsEmpty) }
}
