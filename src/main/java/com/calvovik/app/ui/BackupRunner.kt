/*
 * Parses the backup blob, then claims every owner account twice: a first pass of dry claims, then
 * a pass of real claims. A dry-claim error writes a message to backupResult, clears backupBusy and
 * ends the import; a real-claim error is logged and that account is skipped. After both passes the
 * data is moved, the move is applied, and the app is relaunched in a new task before the process
 * exits. A wrong password, an IOException and any other exception each end the import with a
 * message or a snack.
 */
package com.calvovik.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.calvovik.app.R
import com.calvovik.app.host.HostService
import com.calvovik.app.store.Backup
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The import flow: parse the backup blob, send a dry then a real host claim
 * for every owner account, move the data over and relaunch the app.
 * move_too_soon and other errors of the dry claim are shown as text and stop
 * the import; errors of the real claim are only logged.
 */
internal class BackupRunner(
    private val ctx: Context,
    private val badPassMsg: String,
    private val snack: (String) -> Unit,
    private val blob: ByteArray,
    private val pass: String,
    private val backupResult: MutableState<String>,
    private val backupBusy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            val cfg = withContext(Dispatchers.Default) { Backup.parse(blob, pass) }
            // The dry pass covers all accounts first, so a dry-claim failure stops the import
            // before any real claim is sent.
            for (real in listOf(false, true)) {
                for ((jid, did, dsec) in cfg.ownerAccounts) {
                    val resp = withContext(Dispatchers.IO) {
                        HostClaimRequest(!real, did, dsec, jid).invoke()
                    }
                    val err = resp.optString("error")
                    if (real && err.isNotEmpty()) {
                        HostService.getInstance()?.log("restore claim $jid: $err — продолжаем")
                        continue
                    }
                    if (err == "move_too_soon") {
                        // Rounds seconds up to whole hours: retry_after 3601 gives (3601 + 3599) /
                        // 3600 = 2, and a missing value gives 0.
                        val hours = (resp.optInt("retry_after") + 3599) / 3600
                        backupResult.value = ctx.getString(R.string.backup_move_too_soon, hours)
                        backupBusy.value = false
                        return
                    }
                    if (err.isNotEmpty()) {
                        backupResult.value = ctx.getString(R.string.backup_claim_failed)
                        backupBusy.value = false
                        return
                    }
                }
            }
            val result = withContext(Dispatchers.IO) { Backup.move(cfg) }
            withContext(Dispatchers.Default) { Backup.applyMove(cfg, result) }
            val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            ctx.startActivity(intent)
            // The process ends here, so the final reset of backupBusy runs only after a caught
            // exception.
            Runtime.getRuntime().exit(0)
        } catch (e: Backup.BadPassword) {
            backupResult.value = badPassMsg
        } catch (e: IOException) {
            backupResult.value = ctx.getString(R.string.backup_needs_network)
        } catch (e: Exception) {
            snack(e.message ?: "error")
        }
        backupBusy.value = false
    }
}
