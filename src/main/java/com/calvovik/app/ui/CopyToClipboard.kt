/*
 * Puts a labelled plain-text value on the system clipboard and then reports it through the snack
 * callback.
 */
package com.calvovik.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

internal class CopyToClipboard(
    private val ctx: Context,
    private val snack: (String) -> Unit,
    private val copiedMsg: String,
) : (String, String) -> Unit {
    override fun invoke(label: String, value: String) {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(label, value))
        // The same fixed copiedMsg is shown for every label and value.
        snack(copiedMsg)
    }
}
