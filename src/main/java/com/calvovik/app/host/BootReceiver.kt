/*
 * Handles boot-completed, package-replaced and both quick-boot power-on broadcasts by starting
 * HostService, logging each step to host.log. It marks the boot as handled with ok = false before
 * the start and with ok = true only after the start returns without throwing. On failure the error
 * also goes to crash.log. Each step runs in its own runCatching, so one failure never stops the
 * next.
 */
package com.calvovik.app.host

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.calvovik.app.store.Prefs
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BootReceiver : BroadcastReceiver() {

    /**
     * Appends one timestamped line to host.log in the app's files directory; write errors are
     * swallowed.
     */
    private fun log(ctx: Context, msg: String) {
        try {
            val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            File(ctx.filesDir, "host.log").appendText("$ts BootReceiver: $msg\n")
        } catch (e: Throwable) { }
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON" -> {
                log(ctx, "received ${intent.action}")
                // Отмечаем попытку до старта; успех отмечается только после удачного старта.
                runCatching {
                    // If init throws, the attempt mark is skipped but the service start still
                    // runs.
                    Prefs.init(ctx)
                    Prefs.setLastBootHandledAt(System.currentTimeMillis(), ok = false)
                }
                runCatching {
                    HostService.start(ctx)
                    log(ctx, "HostService.start returned ok")
                }.onFailure {
                    log(ctx, "HostService.start FAILED: ${it.javaClass.simpleName}: ${it.message}")
                    runCatching {
                        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                        File(ctx.filesDir, "crash.log")
                            .appendText(
                                "=== $ts ===\nBootReceiver HostService.start failed: " +
                                    "${it.javaClass.simpleName}: ${it.message}\n\n"
                            )
                    }
                    // Returning here skips the ok = true mark, so the failed attempt stays
                    // recorded.
                    return
                }
                // Старт прошёл — отмечаем успех.
                runCatching {
                    Prefs.setLastBootHandledAt(System.currentTimeMillis(), ok = true)
                }
            }
        }
    }
}
