package com.calvovik.app.ui

import android.content.Context
import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.data.HostKeyInfo
import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.Vault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Creates a copy of [key] on its host with a fresh guest bundle. Shows
 * [clonedMsg] when done, or a network error if anything fails.
 */
internal suspend fun copyKey(
    key: HostKeyInfo,
    ctx: Context,
    snack: (String) -> Unit,
    clonedMsg: String,
) {
    try {
        // A blank label yields just the suffix; "Front" becomes "Front (<suffix>)".
        val baseLabel = if (key.label.isBlank()) {
            ctx.getString(R.string.guest_key_copy_suffix)
        } else {
            "${key.label} (${ctx.getString(R.string.guest_key_copy_suffix)})"
        }
        // Each copy gets its own fresh guest bundle.
        val (guestKey, bundle) = Vault.buildGuestBundle(
            Vault.GuestBundlePayload(
                key.numberIds,
                Prefs.getKeyWelcome(key.host, key.id),
                key.id,
                key.host,
            )
        )
        val host = key.host
        val creds = Prefs.credsFor(host)
        val userKey = Prefs.genUserKey()
        // Without credentials nothing is created and the copy is skipped.
        val resp: JSONObject = if (creds == null) {
            // An empty object has no id, so nothing is stored below and the network error shows.
            JSONObject()
        } else {
            Api.keyCreate(
                creds.first, creds.second, baseLabel, key.numberIds, key.forceWhenBusy, bundle, userKey,
                bleIds = AppState.bleObjects
                    .filter { Prefs.isBleSharedToKey(key.host, key.id, it.id) }
                    .map { it.id },
                access = key.access,
                host = host,
            )
        }
        // A missing, zero or negative id means no key was created.
        val newId = resp.optInt("id", 0)
        if (newId > 0) {
            // Carry the source's settings onto the new key first.
            Prefs.copyKeySettings(key.host, key.id, newId)
            // An empty generated user key is still sent but is never saved.
            if (userKey.isNotEmpty()) Prefs.saveKeyPlain(key.host, newId, userKey)
            Prefs.setKeyGuestKey(key.host, newId, guestKey)
            Prefs.setOwnerGuestLabel(key.host, newId, baseLabel)
            // Rebuild the bundle for the new key id and push it. keyEdit
            // reports failure in its returned body, so the "error" field is
            // checked; any failure marks the bundle for a later rebuild.
            val pushed = runCatching {
                // Rebuilt with newId because the first bundle was built with the source key's id.
                val rebuilt = Vault.rebuildBundle(
                    guestKey, key.numberIds, Prefs.getKeyWelcome(key.host, newId), newId, key.host,
                )
                if (creds == null) false
                else Api.keyEdit(creds.first, creds.second, newId, key.numberIds, bundleCipher = rebuilt, host = host)
                    .optString("error").isBlank()
            }.getOrDefault(false)
            if (!pushed) Prefs.markBundleNeedsRebuild(host, newId)
        } else throw IllegalStateException(resp.optString("error"))
        withContext(Dispatchers.Main) {
            syncHostDataAndSnack(snack, clonedMsg)
        }
    } catch (e: Throwable) {
        // Failures before the push end here; push failures are absorbed by runCatching above.
        withContext(Dispatchers.Main) { showNetworkError() }
    }
}
