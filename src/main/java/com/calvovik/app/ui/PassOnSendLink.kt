/*
 * Hands a guest key link to other apps through a system share chooser with a localized title.
 */
package com.calvovik.app.ui

import android.content.Context
import android.content.Intent
import com.calvovik.app.R

internal class PassOnSendLink(
    private val ctx: Context,
    private val link: String,
) : () -> Unit {
    override fun invoke() {
        // A send action with a text/plain type lets any app that accepts shared text appear in the
        // chooser.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, link)
        }
        ctx.startActivity(
            Intent.createChooser(
                intent,
                ctx.getString(R.string.guests_share_chooser)
            )
        )
    }
}
