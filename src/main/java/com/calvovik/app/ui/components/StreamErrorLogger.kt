/*
 * Error handler that appends one timestamped STREAM ERR line to fcm.log in app files, with the
 * exception class name and at most 120 message characters.
 */
package com.calvovik.app.ui.components

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Diagnostic: surface stream errors to fcm.log. */
internal class StreamErrorLogger(private val ctx: Context) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        // Write failures are swallowed, so the handler never throws back into the stream.
        try {
            File(ctx.filesDir, "fcm.log")
                .appendText("${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())} STREAM ERR ${e.javaClass.simpleName}: ${e.message?.take(120)}\n")
        } catch (_: Throwable) {}
    }
}
