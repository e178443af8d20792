/*
 * Handles the Uri of a picked file by reading it fully into memory, up to a 20 MiB cap, and
 * checking it with Backup.looksLikeBackup. On success, the bytes go into pendingBlob and
 * askImportPass is raised so the password step can take over. Every failure, including read
 * errors, oversize files and foreign formats, ends in a snack message.
 */
package com.calvovik.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.calvovik.app.R
import com.calvovik.app.store.Backup
import java.io.ByteArrayOutputStream

class OpenLauncher(
    private val ctx: Context,
    private val snack: (String) -> Unit,
    // staging for the password dialog that follows a pick.
    private val pendingBlob: MutableState<ByteArray?>,
    private val askImportPass: MutableState<Boolean>,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        // A null Uri is ignored without any message.
        if (uri == null) return
        // size cap and format sniff before accepting the file.
        val max = 20 * 1024 * 1024 // anything larger is not ours
        val blob = try {
            // If openInputStream returns null, blob is also null and is reported below as not a
            // backup.
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(65536)
                var total = 0
                while (true) {
                    val n = input.read(buf); if (n < 0) break
                    // The count is checked before writing, so a file of 20 MiB plus one byte
                    // yields null rather than a truncated blob.
                    total += n; if (total > max) return@use null
                    out.write(buf, 0, n)
                }
                out.toByteArray()
            }
        } catch (e: Exception) { snack(e.message ?: "error"); return }
        try {
            if (blob == null || !Backup.looksLikeBackup(blob)) {
                snack(ctx.getString(R.string.backup_not_ours)); return
            }
            // The blob is staged before the flag is raised, so whatever reacts to askImportPass
            // finds it set.
            pendingBlob.value = blob
            askImportPass.value = true
        } catch (e: Exception) { snack(e.message ?: "error") }
    }
}
