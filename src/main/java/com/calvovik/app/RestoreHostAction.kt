/*
 * Dismisses the backup offer, runs a server restore on a new thread and posts a text report to
 * shared state on the main thread.
 */
package com.calvovik.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.calvovik.app.data.AppState
import com.calvovik.app.host.HostService
import com.calvovik.app.host.ServerRestore

/**
 * Гасит оффер бэкапа, на потоке дёргает серверный restore
 * и публикует строку отчёта.
 */
internal class RestoreHostAction(val restoreHost: String, val ctx: Context) : () -> Unit {
    override fun invoke() {
        AppState.restoreOffer.value = null
        Thread {
            // With no running HostService instance the result counts as failed, so the report
            // shows the failure string.
            val res: ServerRestore.Result = HostService.instance?.let { hs: HostService ->
                ServerRestore.run(hs, restoreHost)
            } ?: ServerRestore.Result(failed = true)
            val report: String = if (res.failed) ctx.getString(R.string.restore_failed) else {
                buildString {
                    // The summary line gets the restored object and key counts.
                    append(ctx.getString(R.string.restore_done, res.objects, res.keys))
                    // Device and relink lines are appended only for non-empty lists, each starting
                    // on a new line with names joined by commas.
                    if (res.devices.isNotEmpty()) append(
                        """
                        
                        ${ctx.getString(R.string.restore_devices, res.devices.joinToString(", "))}
                        """.trimIndent()
                    )
                    if (res.keysNeedLink.isNotEmpty()) append(
                        """
                        
                        ${ctx.getString(R.string.restore_relink, res.keysNeedLink.joinToString(", "))}
                        """.trimIndent()
                    )
                }
            }
            // Отчёт публикуется на главном потоке
            Handler(Looper.getMainLooper()).post { AppState.restoreReport.value = report }
        }.start()
    }
}
