package com.calvovik.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope

internal class OpenDomainAction(
    private val columnScope: ColumnScope,
    private val context: Context,
    private val dom: String
) : () -> Unit {
    override fun invoke() {
        // Any failure, such as no app handling the link, is swallowed, so the tap does nothing.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://$dom"))
            )
        }
    }
}
