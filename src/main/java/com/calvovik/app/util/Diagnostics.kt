/*
 * Collects the tail of each non-empty log file in filesDir into one text, with a header per file,
 * and sends it along with the device model and app version through Api.crashReport. The result is
 * true only when the call succeeds and the reply has no "error" key.
 */
package com.calvovik.app.util

import android.content.Context
import android.os.Build
import com.calvovik.app.net.Api
import java.io.File

/** Отправка журналов приложения (host.log, fcm.log, crash.log) разработчику. */
object Diagnostics {
    private val FILES = listOf("host.log", "fcm.log", "crash.log")

    // Последние 64 КБ каждого журнала; false — журналов нет или отправка не удалась.
    fun sendLogs(ctx: Context, reason: String): Boolean {
        val sb = StringBuilder()
        for (name in FILES) {
            val f = File(ctx.filesDir, name)
            if (!f.exists() || f.length() == 0L) continue
            val text = f.readText()
            // takeLast counts characters, not bytes, and the whole file is read into memory first.
            sb.append("=== ").append(name).append(" ===\n").append(text.takeLast(64 * 1024)).append('\n')
        }
        if (sb.isEmpty()) return false
        // A version that cannot be read is sent as an empty string.
        val ver = runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: ""
        // An exception thrown by the call gives false.
        return runCatching {
            Api.crashReport(sb.toString(), reason, "${Build.MANUFACTURER} ${Build.MODEL}", ver)
        }.map { !it.has("error") }.getOrDefault(false)
    }
}
