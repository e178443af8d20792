/*
 * Hides the export password prompt and launches saveLauncher with a suggested file name built from
 * today's date. The launcher's result is a Uri or null.
 */
package com.calvovik.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class SaveBackupClick(
    private val saveLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val askExportPass: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The prompt is hidden before the picker opens, whatever the launcher later returns.
        askExportPass.value = false
        // Locale.US keeps the digits ASCII, so the suggested name reads calvovik-yyyyMMdd.ekb.
        val d = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        saveLauncher.launch("calvovik-$d.ekb")
    }
}
