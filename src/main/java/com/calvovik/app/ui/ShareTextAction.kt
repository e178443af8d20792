/*
 * Starts the system share chooser for a plain-text ACTION_SEND intent that carries shareText.
 */
package com.calvovik.app.ui

import android.content.Context
import android.content.Intent

private class ShareTextAction(
    private val ctx: Context,
    private val shareText: String,
) : () -> Unit {
    override fun invoke() {
        val send = Intent(Intent.ACTION_SEND)
        send.type = "text/plain"
        send.putExtra(Intent.EXTRA_TEXT, shareText)
        // The chooser is given a null title and is started from ctx as given.
        ctx.startActivity(Intent.createChooser(send, null))
    }
}
