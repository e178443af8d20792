/*
 * Opens a scanned string as a VIEW intent aimed at MainActivity, reporting failure through snack.
 */
package com.calvovik.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import com.calvovik.app.MainActivity

/** Value callback: open a scanned URI in MainActivity via VIEW intent; snacks [scanFailed] on failure. */
private class OpenScannedUri(
    private val scope: ColumnScope,
    private val context: Context,
    private val snack: (String) -> Unit,
    private val scanFailed: String,
) : (String) -> Unit {
    override fun invoke(raw: String) {
        // runCatching covers both Uri.parse and startActivity, so any exception thrown there shows
        // scanFailed instead of crashing; the raw string is not shown.
        runCatching {
            context.startActivity(
                Intent(
                    context,
                    MainActivity::class.java,
                ).apply {
                    action = Intent.ACTION_VIEW
                    data = Uri.parse(raw)
                },
            )
        }.getOrElse { snack(scanFailed) }
    }
}
