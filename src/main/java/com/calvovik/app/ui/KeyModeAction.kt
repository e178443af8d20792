/*
 * Toggles a host key between paused and active by asking the server to set its mode, running the
 * network call on the IO dispatcher and then updating local state on the main thread. On success
 * it records or clears the mode to restore later, revokes beacon and number access across the
 * key's descendants when pausing, patches the matching AppState.hostKeys entry and shows a
 * snackbar. On failure it shows the error code instead. A host data sync is requested in both
 * cases.
 */
package com.calvovik.app.ui

import android.content.Context

import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.data.HostKeyInfo
import com.calvovik.app.host.HostService
import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class KeyModeAction(
    private val k: HostKeyInfo,
    private val paused: Boolean,
    private val scope: CoroutineScope,
    private val snack: (String) -> Unit,
    private val ctx: Context,
    private val resumedMsg: String,
    private val pausedMsg: String,
) : () -> Unit {
    override fun invoke() {
                        val id = k.id; val host = k.host
                        // Resuming restores the mode saved at pause time, falling back to "auto"
                        // when none was saved, while pausing always targets "off"; e.g. pausing a
                        // key in mode "x" sends "off", and a later resume sends "x".
                        val target = if (paused) Prefs.getPausedPrevMode(host, id) ?: "auto" else "off"
                        scope.launch(Dispatchers.IO) {
                            // Every failure becomes a JSONObject with an "error" field:
                            // "no_account" when the host has no stored credentials, or else the
                            // thrown exception's simple class name, so optString yields an empty
                            // string only on success.
                            val response = run {
                                val (u, key) = Prefs.credsFor(host) ?: return@run JSONObject().put("error", "no_account")
                                try { Api.keySetMode(u, key, id, target, host) } catch (t: Throwable) {
                                    JSONObject().put("error", t.javaClass.simpleName)
                                }
                            }
                            val err = response.optString("error")
                            withContext(Dispatchers.Main) {
                                if (err.isBlank()) {
                                    if (!paused) Prefs.setPausedPrevMode(host, id, k.mode) else Prefs.setPausedPrevMode(host, id, null)
                                    // When pausing, revoke beacon and number access for this key and its descendant keys.
                                    run {
                                        // Beacons are picked by whether they are shared to the top
                                        // key alone, yet they are revoked for every descendant key
                                        // as well.
                                        val beaconIds = AppState.bleObjects.filter { Prefs.isBleSharedToKey(host, id, it.id) }.map { it.id }
                                        val hostKeys = AppState.hostKeys.filter { it.host == host }
                                        val relatedKeyIds = mutableListOf(id)
                                        var frontier = setOf(id)
                                        // Breadth-first walk over parentKeyId links collects
                                        // descendants one level per pass, capped at 20 levels; the
                                        // relatedKeyIds check stops a cycle from adding keys
                                        // twice.
                                        repeat(20) {
                                            val next = hostKeys.filter { it.parentKeyId in frontier && it.id !in relatedKeyIds }.map { it.id }
                                            if (next.isEmpty()) return@repeat
                                            relatedKeyIds += next
                                            frontier = next.toSet()
                                        }
                                        for (relatedId in relatedKeyIds) {
                                            val guestDid = Prefs.peekBleGuestDid(host, relatedId)
                                            if (guestDid != 0 && !paused) beaconIds.forEach { oid ->
                                                HostService.instance?.sendBleRevoke(oid, guestDid, revoked = true, viaHost = host)
                                            }
                                            if (guestDid != 0 && !paused) {
                                                hostKeys.firstOrNull { it.id == relatedId }?.numberIds?.forEach { nid ->
                                                    HostService.instance?.sendSocketRevoke(nid, guestDid, revoked = true)
                                                }
                                            }
                                        }
                                    }
                                    val i = AppState.hostKeys.indexOfFirst { it.id == id && it.host == host }
                                    if (i >= 0) AppState.hostKeys[i] = AppState.hostKeys[i].copy(mode = target)
                                    snack(if (paused) resumedMsg else pausedMsg)
                                } else snack(ctx.getString(R.string.guest_key_mode_error, err))
                                HostService.instance?.syncHostData()
                            }
                        }
    }
}
