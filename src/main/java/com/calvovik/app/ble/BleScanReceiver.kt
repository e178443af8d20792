package com.calvovik.app.ble

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.data.BleObject
import com.calvovik.app.data.Journal
import com.calvovik.app.host.AutoCombine
import com.calvovik.app.host.HostService
import com.calvovik.app.store.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Receives batches of BLE scan results delivered through a PendingIntent
 * scan and matches their 0x00E0 manufacturer payloads against our own
 * objects and the shared (guest) keys.
 */
class BleScanReceiver : BroadcastReceiver() {

    /**
     * SupervisorJob keeps one failed fire coroutine from cancelling the others launched from this
     * scope. The launched work outlives onReceive.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        /** Re-arm gap used while the object's advertised sleep interval is unknown. */
        private const val REARM_GAP_FALLBACK_MS = 60_000L

        /**
         * Minimum age of [BleObject.lastSeenAt] before a re-approached
         * object counts as a fresh entry and the AUTO arm flag flips
         * back to true. Inside the gap, RSSI bouncing around the open
         * threshold (one tick "far", the next "near") would re-fire
         * the automation each time.
         */
        internal fun rearmGapMs(advSleepS: Int): Long {
            // gap = 5 × advertised sleep + 5 s margin, clamped to 5–60 s.
            // Unknown sleep (−1): the fallback gap.
            return if (advSleepS >= 0) ((advSleepS * 5L + 5L) * 1000L).coerceIn(5_000L, 60_000L)
                   else REARM_GAP_FALLBACK_MS
        }

        // Verbose diagnostics are throttled by wall-clock (30 s).
        @Volatile private var lastVerboseAt: Long = 0L
    }

    /**
     * Each result is matched against our own objects first and, only if none of them accepts it,
     * against the shared keys. A matching own object ends the handling of that result, so the
     * guest path never sees it.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        // From TIRAMISU on, the typed overload is used. Older releases only have the deprecated
        // untyped call. A missing extra ends the batch.
        val results: List<ScanResult> = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(
                BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                ScanResult::class.java,
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra<ScanResult>(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)
        }) ?: return
        if (results.isEmpty()) return
        // Prefs must be initialised with this context before any of the reads below.
        Prefs.init(ctx)
        val owners = Prefs.getBleObjects()
        // Hidden incoming objects are dropped here, so they are never matched, touched or fired.
        val guestAll = Prefs.getGuestKeys().flatMap { key ->
            Prefs.getIncomingBleObjects(key.localId).filterNot { g ->
                Prefs.isIncomingBleHidden(g.localKeyId, g.bleId)
            }
        }
        // No objects of our own and no shared keys → nothing for us to
        // decode.
        if (owners.isEmpty() && guestAll.isEmpty()) return
        // May be null. Every host log below uses ?. so logging is simply skipped then.
        val svc = HostService.getInstance()
        // Diagnostic: confirm the receiver fires at all and how many results
        // / owners / guests we have.
        val nowTs = System.currentTimeMillis()
        // Number of throttled verbose lines still allowed for this batch.
        var verboseBudget = if (nowTs - lastVerboseAt > 30_000L) 1 else 0
        // The summary line does not spend the budget, so a batch logs at most the summary plus one
        // more verbose line. Setting lastVerboseAt here silences the following batches for 30 s.
        if (verboseBudget > 0) {
            lastVerboseAt = nowTs
            svc?.log("BLE receiver: got ${results.size} scan-results, owners=${owners.size} guests=${guestAll.size}")
        }

        // The label lets the owner loop jump straight to the next scan result.
        scan@ for (result in results) {
            val record = result.scanRecord ?: continue
            val payload = record.getManufacturerSpecificData(BleCrypto.COMPANY_ID)
            if (payload == null) {
                // No 0x00E0 entry — log the manufacturer ids seen, so we
                // can tell "nothing of ours is broadcasting" from "someone
                // else broadcasts under a different manufacturer id".
                if (verboseBudget > 0) {
                    verboseBudget--
                    val sd = record.manufacturerSpecificData
                    val companies = mutableListOf<String>()
                    if (sd != null) {
                        for (i in 0 until sd.size()) {
                            val mid = sd.keyAt(i)
                            val bytes = sd.valueAt(i)
                            // A null value is logged as len=0.
                            companies += "0x%04x(len=%d)".format(mid, bytes?.size ?: 0)
                        }
                    }
                    svc?.log("BLE receiver: no 0x00E0 entry; got companies=[${companies.joinToString()}] name='${record.deviceName ?: "?"}'")
                }
                continue
            }
            if (verboseBudget > 0) {
                verboseBudget--
                val hex = payload.joinToString("") { "%02x".format(it) }
                svc?.log("BLE receiver: 0x00E0 payload (${payload.size} bytes) = $hex")
            }

            // Our own objects: verify the advertise with each owner secret.
            for (obj in owners) {
                // A null result means this owner's secret does not verify the payload. The
                // remaining owners are still tried.
                val verified = BleCrypto.verifyAdvertise(obj.ownerSecret, payload)
                if (verified == null) {
                    // Throttled: every foreign advertise under the same
                    // manufacturer id fails here.
                    if (verboseBudget > 0) {
                        verboseBudget--
                        svc?.log("BLE receiver: verifyAdvertise FAIL for obj.id=${obj.id} (payload len=${payload.size}) — secret mismatch or wrong format")
                    }
                    continue
                }
                val did = verified.did
                // Advertised sleep interval, used for the re-arm gap.
                if (verified.sleepIntervalS >= 0) {
                    // A negative interval means the advertise carries none, so the last known
                    // value is kept.
                    AppState.bleSleepByDid[did] = verified.sleepIntervalS
                }
                // Battery / firmware info carried in the advertise.
                if (verified.batteryPercent >= 0) {
                    AppState.bleInfoByDid[did] = AppState.BleAdvInfo(
                        batteryPercent = verified.batteryPercent,
                        statusFlags = verified.statusFlags,
                        fwMajor = verified.fwMajor,
                        fwMinor = verified.fwMinor,
                        hwModel = verified.hwModel,
                        updatedAt = nowTs,
                    )
                }
                // Short payload carries no state byte → drop the cached
                // position of the object.
                if (payload.size < 24 && did == obj.ownerDeviceId) {
                    AppState.objectStates.remove("b${obj.id}")
                }
                // Position from the STATE byte.
                try {
                    val stK = BleCrypto.deriveStateKey(obj.ownerSecret)
                    val stB = BleCrypto.decodeStateByte(stK, payload)
                    if (stB != null) {
                        // bit 0x80: no valid position → clear it. Only the owner device's
                        // own signal sets the object's position.
                        if (did == obj.ownerDeviceId && stB and 0x80 != 0) {
                            AppState.objectStates.remove("b${obj.id}")
                        }
                        if (did == obj.ownerDeviceId && stB and 0x80 == 0) {
                            AppState.objectStates["b${obj.id}"] = com.calvovik.app.data.ObjectState(
                                BleEvents.positionOf(stB),
                                nowTs,
                                com.calvovik.app.data.ObjectState.Source.BLE)
                        }
                        // Own device's signal → owner log.
                        if (did == obj.ownerDeviceId) {
                            BleEvents.logForOwner(
                                ctx, obj.id, obj.label,
                                BleEvents.seqOf(stB),
                                BleEvents.typeOf(stB),
                                BleEvents.stateOf(stB),
                                heardHere = true)
                        }
                        // Only the owner device's own signal drives the tile.
                        if (did == obj.ownerDeviceId) {
                            BleEvents.onBits(ctx, "o:${obj.id}", stB)
                        }
                    }
                } catch (_: Throwable) {
                    // undecodable state byte: ignored
                }
                // A plain continue, not continue@scan: other owners are still tried. If none
                // matches, the result falls through to the guest path.
                if (did != obj.ownerDeviceId) {
                    // "HMAC ok but did mismatch" — our secret with a
                    // foreign DID.
                    if (verboseBudget > 0) {
                        verboseBudget--
                        svc?.log("BLE receiver: HMAC ok but did mismatch: got=0x${"%08x".format(did)} expected=0x${"%08x".format(obj.ownerDeviceId)}")
                    }
                    continue
                }
                // Use max(persisted, in-memory) so a fresh sample arriving
                // before the persist flushed still counts as "recent".
                val persistedTs = obj.lastSeenAt
                // obj comes from Prefs. The in-memory list may hold a newer timestamp that has not
                // been persisted yet.
                val memoryTs = AppState.bleObjects.find { it.id == obj.id }?.lastSeenAt ?: 0L
                val effectiveTs = maxOf(persistedTs, memoryTs)
                val gap = nowTs - effectiveTs

                // Within 5 s of the previous sample the stored RSSI is kept.
                val inGracePeriod = effectiveTs > 0L && gap < 5_000L
                val freshObj = obj.copy(
                    lastSeenAt = nowTs,
                    lastSeenRssi = if (inGracePeriod) obj.lastSeenRssi else result.rssi,
                )
                BleCrypto.extractNonceFromAdvertise(payload)?.let {
                    AppState.bleAdvCache[obj.id] = AppState.BleAdvCache(it, result.device.address, nowTs)
                }
                // Passing null in the grace period matches the in-memory copy above, which keeps
                // the old RSSI.
                Prefs.touchBleObject(obj.id, nowTs, rssi = if (inGracePeriod) null else result.rssi)
                val memIdx = AppState.bleObjects.indexOfFirst { it.id == obj.id }
                // If the object is not in the in-memory list, only the persisted copy is touched.
                if (memIdx >= 0) {
                    AppState.bleObjects[memIdx] = AppState.bleObjects[memIdx].copy(
                        lastSeenAt = freshObj.lastSeenAt, lastSeenRssi = freshObj.lastSeenRssi)
                }
                // Optional BLE-RSSI auto-fire, enabled per object in its
                // template. Fires once per stay: the armed flag is set
                // again only after a gap longer than [rearmGapMs].
                val template = Prefs.getBleTemplate(obj.id)
                if (template.bleEnabled) {
                    val key = "b${obj.id}"
                    val openThreshold = com.calvovik.app.ui.metersToRssi(template.bleRadiusM)
                    // RSSI values are negative, and a larger value means nearer. The object is in
                    // the zone once its RSSI reaches the threshold.
                    val inZone = freshObj.lastSeenRssi >= openThreshold
                    val advSleep = AppState.bleSleepByDid[obj.ownerDeviceId] ?: -1
                    // Example: an advertised sleep of 2 s gives (2×5+5) s = 15 s. A sleep of 0
                    // gives the 5 s floor, and a sleep of 20 s is clamped to 60 s.
                    val rearmGap = rearmGapMs(advSleep)
                    // A first-ever sighting (lastSeenAt 0) is not re-armed here. It still fires,
                    // because a missing armed entry defaults to true.
                    if (obj.lastSeenAt > 0L && gap >= rearmGap) {
                        AppState.armedAuto[key] = true
                        AppState.lastOutOfOrangeAt[key] = nowTs
                    }
                    if (inZone) {
                        val armed = AppState.armedAuto[key] ?: true
                        // comb=all gate before AUTO-FIRE.
                        val gateOk = if (template.combineMode == "all")
                            // Only comb=all consults AutoCombine. Any other mode leaves the gate
                            // open.
                            AutoCombine.matched(template, key, true) else true
                        if (armed && !gateOk) {
                            svc?.log("BLE $key inZone armed, but comb=all gate closed (geo/wifi/time not ready)")
                        }
                        val alreadyOpen = AppState.objectStates["b${obj.id}"]?.position?.openish == true
                        val needsAuth = template.authEnabled || template.confirmEnabled
                            || template.requireConfirmation == true
                        // The order matters: an already-open object is skipped before the auth
                        // check. Every branch disarms, so there is at most one attempt per stay
                        // until the gap re-arms it.
                        if (armed && gateOk && alreadyOpen) {
                            svc?.log("BLE $key AUTO skipped: already open")
                            AppState.armedAuto[key] = false
                        } else if (armed && gateOk && needsAuth) {
                            // Code / confirmation needs the user: manual only.
                            svc?.log("BLE $key AUTO skipped: object needs code/confirmation — manual only")
                            AppState.armedAuto[key] = false
                        } else if (armed && gateOk) {
                            svc?.log("BLE $key AUTO-FIRE (comb=${template.combineMode})")
                            // Disarm before launching, so batches arriving while BleFire.run is in
                            // flight cannot fire a second time.
                            AppState.armedAuto[key] = false
                            scope.launch {
                                val outcome = BleFire.run(ctx, freshObj)
                                // Both entries are removed so a later fire cannot read a stale
                                // result. With no bistable result, the press counts as opening.
                                val wantOpen = BleFire.lastBistableOpen.remove("o:${obj.id}") ?: true
                                val code = BleFire.lastCode.remove("o:${obj.id}")
                                val msg = code?.let { BleTexts.forCode(ctx, it) }
                                val moving = BleTexts.isMoving(code)
                                if (moving)
                                    BleEvents.startPress("o:${obj.id}", key, key, wantOpen)
                                // A coded message wins over the generic UNCONFIRMED text. On OK,
                                // the status is set below instead.
                                if (msg != null && outcome != BleFire.Outcome.OK) {
                                    AppState.setInlineStatus(key, msg.first, msg.second, 4_000L)
                                } else if (outcome == BleFire.Outcome.UNCONFIRMED) {
                                    AppState.setInlineStatus(key, ctx.getString(R.string.ble_err_unconfirmed), "warning", 4_000L)
                                }
                                // 6 h = 21,600,000 ms. This keeps the moving status up until
                                // something else replaces it.
                                if (outcome == BleFire.Outcome.OK) {
                                    // While moving the status stays up for 6 h.
                                    AppState.setInlineStatus(key,
                                        msg?.first ?: ctx.getString(BleTexts.OPENED),
                                        msg?.second ?: "success",
                                        if (moving) AppState.HOLD_TTL_MS else 4_000L)
                                    // No success sound while the object is still moving.
                                    if (!moving) BleSound.playSuccess(ctx)
                                    Journal.log(
                                        ctx.getString(R.string.journal_who_me).ifBlank { "Авто" },
                                        obj.label,
                                        key,
                                        result = msg?.first ?: ctx.getString(BleTexts.OPENED),
                                        level = if (moving) "" else "success",
                                    )
                                }
                                // Time sync runs after the fire inside the coroutine.
                                // continue@scan then skips the sync at the end of the loop.
                                BleFire.maybeSyncTime(ctx, freshObj, result.device.address)
                            }
                            continue@scan
                        }
                    }
                }
                BleFire.maybeSyncTime(ctx, freshObj, result.device.address)
                // Reached when auto is disabled, the object is out of the zone, or the fire was
                // skipped. Other owners are not tried after a verified match.
                continue@scan
            }

            // No own object matched: shared keys, found by the device id
            // carried in the advertise.
            val advDid = BleCrypto.parseAdvertiseDid(payload) ?: continue
            // Byte 16 is read unsigned (0–255) as the sleep interval, and only when the payload
            // has at least 17 bytes.
            if (payload.size >= 17) {
                AppState.bleSleepByDid[advDid] = payload[16].toInt() and 0xff
            }
            // If several shared objects carry the same device id, only the first one is handled.
            val obj = guestAll.firstOrNull { it.ownerDeviceId == advDid } ?: continue
            val persistedTs = obj.lastSeenAt
            val memoryTs = AppState.guestBleObjects
                .find { it.localKeyId == obj.localKeyId && it.bleId == obj.bleId }
                ?.lastSeenAt ?: 0L
            val effectiveTs = maxOf(persistedTs, memoryTs)
            val gap = nowTs - effectiveTs
            val inGrace = effectiveTs > 0L && gap < 5_000L
            val updated = if (inGrace) obj.copy(lastSeenAt = nowTs)
                          else obj.copy(lastSeenAt = nowTs, lastSeenRssi = result.rssi)
            // Cache the advertise nonce together with the device address.
            BleCrypto.extractNonceFromAdvertise(payload)?.let {
                AppState.guestBleAdvCache["${obj.localKeyId}:${obj.bleId}"] =
                    AppState.BleAdvCache(it, result.device.address, nowTs)
            }
            Prefs.touchIncomingBleObject(obj.localKeyId, obj.bleId, at = nowTs, rssi = if (inGrace) null else result.rssi)
            val memIdx = AppState.guestBleObjects
                .indexOfFirst { it.localKeyId == obj.localKeyId && it.bleId == obj.bleId }
            if (memIdx >= 0) {
                AppState.guestBleObjects[memIdx] = AppState.guestBleObjects[memIdx].copy(
                    lastSeenAt = updated.lastSeenAt, lastSeenRssi = updated.lastSeenRssi)
            }
            // Short payload carries no state byte → drop the cached position.
            if (payload.size < 24) {
                // Unlike the owner path, this drop happens for any guest match, because the match
                // is already by device id.
                AppState.objectStates.remove("gb${obj.localKeyId}b${obj.bleId}")
            }
            // Position from the STATE byte, decoded with the guest state key.
            try {
                val sk = obj.kState
                // Without a guest state key, position and events are skipped for this object.
                if (sk != null) {
                    val stateByte = BleCrypto.decodeStateByte(sk, payload)
                    if (stateByte != null) {
                        // onBits and the owner forward get every decoded byte, including ones with
                        // bit 0x80 set.
                        BleEvents.onBits(ctx, "g:${obj.localKeyId}:${obj.bleId}", stateByte)
                        // Forward to the key owner.
                        BleEvents.forwardFromGuest(
                            obj.localKeyId, obj.bleId, obj.label, stateByte)
                        if (stateByte and 0x80 != 0) {
                            AppState.objectStates.remove("gb${obj.localKeyId}b${obj.bleId}")
                        } else {
                            AppState.objectStates["gb${obj.localKeyId}b${obj.bleId}"] =
                                com.calvovik.app.data.ObjectState(
                                    BleEvents.positionOf(stateByte),
                                    nowTs,
                                    com.calvovik.app.data.ObjectState.Source.BLE)
                        }
                    }
                }
            } catch (_: Throwable) { /* undecodable state byte: ignored */ }
            val combo = Prefs.getIncomingTemplate(obj.localKeyId, obj.bleId)
            val gKey = "gb${obj.localKeyId}b${obj.bleId}"
            // "Key expired" status when an expired key comes within range,
            // at most once per minute.
            val guestValidUntilSec = obj.validUntilSec
            // A validUntilSec of 0 or less never expires. The comparison is in whole seconds:
            // validUntilSec=1000 at nowTs=1,000,500 ms is still valid.
            val isExpired = guestValidUntilSec > 0L &&
                nowTs / 1000L > guestValidUntilSec
            if (isExpired && combo != null && combo.bleEnabled) {
                val openRssi = com.calvovik.app.ui.metersToRssi(combo.bleRadiusM)
                // This uses the raw RSSI of this sample, not the grace-kept one.
                if (result.rssi >= openRssi) {
                    // The ":expired" entry is separate from the arm flag. It holds the time before
                    // which no new warning is shown.
                    val nextAlarm = AppState.rearmAt["$gKey:expired"] ?: 0L
                    if (nowTs >= nextAlarm) {
                        AppState.rearmAt["$gKey:expired"] = nowTs + 60_000L
                        AppState.setInlineStatus(
                            gKey, ctx.getString(R.string.key_expired_status),
                            "warning", 5_000L)
                    }
                }
            }
            // Expired keys never auto-fire, but time sync still runs.
            if (isExpired || combo == null || !combo.bleEnabled) {
                BleFire.maybeSyncTimeGuest(ctx, updated, result.device.address)
                continue
            }
            val openThreshold = com.calvovik.app.ui.metersToRssi(combo.bleRadiusM)
            // Unlike the expiry check, this uses the grace-kept RSSI.
            val inZone = updated.lastSeenRssi >= openThreshold
            val advSleep = AppState.bleSleepByDid[obj.ownerDeviceId] ?: -1
            val rearmGap = rearmGapMs(advSleep)
            // Re-arm when this signal is genuinely fresh: the gap since the
            // previous sample exceeds [rearmGap] (sleep-aware).
            if (obj.lastSeenAt > 0L && gap >= rearmGap) {
                AppState.armedAuto[gKey] = true
                AppState.lastOutOfOrangeAt[gKey] = nowTs
            }
            if (!inZone) { BleFire.maybeSyncTimeGuest(ctx, updated, result.device.address); continue }
            val armed = AppState.armedAuto[gKey] ?: true
            // comb=all gate before AUTO-FIRE.
            val guestGateOk = if (combo.combineMode == "all")
                AutoCombine.matched(combo, gKey, true) else true
            val gState = AppState.objectStates["gb${obj.localKeyId}b${obj.bleId}"]
            val guestAlreadyOpen = gState?.position?.openish == true
            val guestNeedsAuth = combo.authEnabled || combo.confirmEnabled
                || combo.requireConfirmation == true
            // An already-open object is disarmed without a log line, unlike the owner path.
            if (armed && guestGateOk && guestAlreadyOpen) {
                AppState.armedAuto[gKey] = false
            } else if (armed && guestGateOk && guestNeedsAuth) {
                // Code / confirmation needs the user: manual only.
                svc?.log("BLE $gKey AUTO skipped: object needs code/confirmation — manual only")
                AppState.armedAuto[gKey] = false
            } else if (armed && guestGateOk) {
                AppState.armedAuto[gKey] = false
                scope.launch {
                    val outcome = BleFire.runGuest(ctx, updated)
                    val guestKey = "g:${updated.localKeyId}:${updated.bleId}"
                    // Kept nullable, because null maps to "ok" or "opening" in the event outcome
                    // below.
                    val guestWantOpen = BleFire.lastBistableOpen.remove(guestKey)
                    val code = BleFire.lastCode.remove(guestKey)
                    val errMsg = code?.let { BleTexts.forCode(ctx, it) }
                    val guestIsPulse = BleTexts.isMoving(code)
                    if (guestIsPulse)
                        BleEvents.startPress(guestKey, gKey, gKey, guestWantOpen ?: true,
                            updated.localKeyId to updated.bleId, updated.label)
                    // A failure message is shown always, even while moving.
                    if (errMsg != null && outcome != BleFire.Outcome.OK) {
                        AppState.setInlineStatus(gKey, errMsg.first, errMsg.second, 4_000L)
                    } else if (outcome == BleFire.Outcome.UNCONFIRMED) {
                        AppState.setInlineStatus(gKey, ctx.getString(R.string.ble_err_unconfirmed), "warning", 4_000L)
                    }
                    if (outcome == BleFire.Outcome.OK) {
                        val msg = errMsg ?: (ctx.getString(BleTexts.OPENED) to "success")
                        AppState.setInlineStatus(gKey, msg.first, msg.second,
                            if (guestIsPulse) AppState.HOLD_TTL_MS else 4_000L)
                        if (!guestIsPulse) BleSound.playSuccess(ctx)
                    }
                    // BUSY — don't queue an event at all (a rejected
                    // press must leave no trace in history).
                    if (outcome != BleFire.Outcome.BUSY) {
                        // A non-OK outcome is sent as the lowercased enum name. For a moving
                        // press, only an explicit false gives "closing".
                        Prefs.addPendingBleFireEvent(
                            Prefs.PendingBleFireEvent(
                                ts = System.currentTimeMillis(),
                                localKeyId = obj.localKeyId,
                                bleId = obj.bleId,
                                outcome = if (outcome != BleFire.Outcome.OK) outcome.name.lowercase()
                                    else if (guestIsPulse) (if (guestWantOpen == false) "closing" else "opening")
                                    else if (guestWantOpen == true) "open"
                                    else if (guestWantOpen == false) "closed"
                                    else "ok",
                                label = obj.label,
                            ))
                    }
                    // Flush the event queue now instead of waiting for the
                    // next periodic flush.
                    HostService.getInstance()?.flushPendingBleFireEvents()
                    BleFire.maybeSyncTimeGuest(ctx, updated, result.device.address)
                }
                // The guest fire coroutine does its own time sync, so the sync below is skipped
                // here.
                continue
            }
            BleFire.maybeSyncTimeGuest(ctx, updated, result.device.address)
        }
    }
}
