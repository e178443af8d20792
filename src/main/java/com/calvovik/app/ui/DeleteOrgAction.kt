package com.calvovik.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.data.HostKeyInfo
import com.calvovik.app.host.HostService
import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.Vault

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Org removal is local and immediate; each key is then revoked on the IO dispatcher.
 */
internal class DeleteOrgAction(
    private val orgKeys: List<HostKeyInfo>,
    private val org: AppState.KnownOrg,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val confirmDeleteOrg: MutableState<AppState.KnownOrg?>,
    private val snack: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        confirmDeleteOrg.value = null
        val ids = orgKeys.map { it.host to it.id }
        // Copied before the inventory changes below, so the background loop works from a fixed
        // list.
        val orgKeysSnap = orgKeys.toList()
        // Drop the org's keys from the local inventory and forget the org right
        // away; the server-side revocation of each key runs in the background.
        AppState.hostKeys.removeAll { (it.host to it.id) in ids.toSet() }
        Prefs.forgetOrg(org.id, org.host)
        val doneMsg = ctx.getString(R.string.guests_org_deleted)
        scope.launch(Dispatchers.IO) {
            try {
                for ((host, id) in ids) {
                    try {
                        // A host with no stored credentials yields a null result, logged as
                        // "no_account".
                        val c = Prefs.credsFor(host)
                        // "not_found" means the key is already gone on the server
                        // and counts as success.
                        val res = c?.let { Api.keyRevoke(it.first, it.second, id, host) }
                        val err = res?.optString("error").orEmpty()
                        if (res == null || (err.isNotBlank() && err != "not_found")) {
                            HostService.instance?.log("org key revoke $id@$host: ${err.ifBlank { "no_account" }}")
                            // A failed revoke leaves that key's local data and object keys
                            // untouched.
                            continue
                        }
                        // On success, rotate the keys of the objects the revoked key
                        // was linked to, then drop the locally stored key data.
                        orgKeysSnap.firstOrNull { it.id == id && it.host == host }?.numberIds?.forEach { cid ->
                            Vault.rotateObjectKey(cid)
                        }
                        // Read before removeKeyPlain, since removeOwnKey needs this value
                        // afterwards.
                        val own = Prefs.getKeyPlain(host, id)
                        Prefs.removeKeyPlain(host, id)
                        Prefs.removeOwnerGuestLabel(host, id)
                        own?.let { Prefs.removeOwnKey(it) }
                    } catch (e: Throwable) { /* ignore per key */ }
                }
                // Runs once after every key was tried, even if some revokes failed.
                withContext(Dispatchers.Main) {
                    snack(doneMsg)
                    HostService.instance?.syncHostData()
                }
            } catch (e: Throwable) {
                // Failures outside the per-key handling are reported as a network error.
                withContext(Dispatchers.Main) { AppState.errorSnack.value = R.string.network_error }
            }
        }
    }
}
