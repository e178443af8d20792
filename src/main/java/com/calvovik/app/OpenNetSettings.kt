/*
 * Clears the network warning, then opens a settings screen picked from the stored decision.
 */
package com.calvovik.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.BoxScope
import com.calvovik.app.data.AppState
import com.calvovik.app.net.NetRoute

/**
 * Уводит пользователя в настройки, чтобы он сам снял ограничение.
 */
internal class OpenNetSettings(val netBan: NetRoute.Decision, val ctx: Context, scope: BoxScope) :
    () -> Unit {
    override fun invoke() {
        AppState.netBan.value = null
        // unknownName picks the app's own details page; otherwise the wireless settings open.
        val intent: Intent = if (netBan.unknownName) Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", ctx.packageName, null)
        ) else Intent(Settings.ACTION_WIRELESS_SETTINGS)
        // runCatching swallows launch failures; NEW_TASK lets a non-activity context start the
        // screen.
        ctx.runCatching { startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}
