/*
 * Copies a guest key link to the system clipboard as plain text, then shows the given message
 * through the snack callback.
 */
package com.calvovik.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

internal class PassOnCopyLink(
    private val ctx: Context,
    private val link: String,
    private val snack: (String) -> Unit,
    private val copiedMsg: String,
) : () -> Unit {
    override fun invoke() {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE)
            as ClipboardManager
        cm.setPrimaryClip(
            ClipData.newPlainText(
                "Acme key", link
            )
        )
        // The message is shown only after the clip has been set.
        snack(copiedMsg)
    }
}
