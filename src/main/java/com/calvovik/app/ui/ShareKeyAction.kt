/*
 * Opens the system share chooser with a plain-text message holding the key URL, preceded by the
 * welcome text and a blank line when that text is not blank.
 */
package com.calvovik.app.ui

import android.content.Context
import android.content.Intent

import com.calvovik.app.R

internal class ShareKeyAction(
    private val ctx: Context,
    private val welcomeText: String,
    private val keyUrl: String,
) : () -> Unit {
    override fun invoke() {
                    val msg = buildString {
                        if (welcomeText.isNotBlank()) { append(welcomeText); append("\n\n") }
                        append(keyUrl)
                    }
                    ctx.startActivity(Intent.createChooser(
                        Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, msg) },
                        ctx.getString(R.string.guests_share_chooser)))
    }
}
