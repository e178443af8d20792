/*
 * Sends one command to a lock over a single blocking GATT round trip. run and runGuest take the
 * nonce from the object's cached advertise, build a frame signed over it and pass it to fire. fire
 * keeps two commands from running at once for the same key and turns the lock's first reply byte
 * into an Outcome. maybeSyncTime and maybeSyncTimeGuest use the same exchange on a background
 * thread to set the clock and write pending revocations, under their own busy key and last-sync
 * time. exchange chains connect, discovery, write and read through GATT callbacks and stops
 * waiting when a step cannot go on, the read arrives or the timeout passes.
 */
package com.calvovik.app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import com.calvovik.app.data.AppState
import com.calvovik.app.data.BleObject
import com.calvovik.app.data.GuestBleObject
import com.calvovik.app.host.HostService
import com.calvovik.app.store.Prefs
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Opens a lock over GATT: connects to the address of its last advertise, writes the owner or
 * guest command frame (signed over the advertised nonce) and reads the lock's one-byte reply.
 */
object BleFire {
    /**
     * OK covers reply codes ST_OK through ST_CLOSING and REJECTED any higher code. UNCONFIRMED
     * means the frame was written but no reply was read. BUSY means the same key is already
     * firing, and FAILED covers everything else.
     */
    enum class Outcome { OK, UNCONFIRMED, BUSY, REJECTED, FAILED }

    /** The lock's GATT service: commands (fire, time) and the pairing exchange. */
    val SERVICE_UUID: UUID = UUID.fromString("c0a1b0e0-0000-4c0c-8a00-00000000e0e0")
    /**
     * Takes the command frames: fire, time and revocation.
     */
    val CMD_UUID: UUID = UUID.fromString("c0a1b0e0-0001-4c0c-8a00-00000000e0e0")
    /**
     * Takes the pairing key exchange that BlePair runs through exchange.
     */
    val PAIR_UUID: UUID = UUID.fromString("c0a1b0e0-0002-4c0c-8a00-00000000e0e0")

    /**
     * Upper bound for one exchange: after 10 s the wait ends even if no callback came, and the
     * connection is closed.
     */
    private const val GATT_TIMEOUT_MS = 10_000L
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, so six hours must pass between accepted time syncs for
     * one key.
     */
    private const val TIME_SYNC_GAP_MS = 6L * 60 * 60 * 1000

    /** Keyed "o:<id>" / "g:<localKeyId>:<bleId>"; read and removed by BleScanReceiver. */
    val lastBistableOpen = ConcurrentHashMap<String, Boolean>()
    /**
     * Last reply code per key. It is written only when the lock actually answered.
     */
    val lastCode = ConcurrentHashMap<String, Int>()

    /**
     * Keys with an exchange in flight. fire uses the plain key and syncTime a "t:"-prefixed one,
     * so a fire and a sync to the same lock are not blocked by each other.
     */
    private val busy = ConcurrentHashMap.newKeySet<String>()
    /**
     * Wall-clock time of the last accepted sync per key. A missing entry reads as 0, so the sync
     * is due at once.
     */
    private val syncedAt = ConcurrentHashMap<String, Long>()

    fun run(ctx: Context, obj: BleObject): Outcome {
        // Without a cached advertise, or a nonce in it, there is nothing to sign over, so the call
        // fails without connecting.
        val adv = AppState.bleAdvCache[obj.id] ?: return Outcome.FAILED
        val nonce = adv.nonce ?: return Outcome.FAILED
        return fire(ctx, "o:${obj.id}", adv.address, BleCrypto.buildOwnerFire(obj.ownerSecret, nonce))
    }

    fun runGuest(ctx: Context, obj: GuestBleObject): Outcome {
        // The cache key "localKeyId:bleId" must match how guestBleAdvCache is filled. Owner
        // objects use their plain id instead.
        val adv = AppState.guestBleAdvCache["${obj.localKeyId}:${obj.bleId}"] ?: return Outcome.FAILED
        val nonce = adv.nonce ?: return Outcome.FAILED
        return fire(ctx, "g:${obj.localKeyId}:${obj.bleId}", adv.address,
            BleCrypto.buildGuestFire(obj.token, obj.ownerSig, obj.guestKey, nonce))
    }

    /**
     * busy.add returns false when the key is already present, so a second tap during an exchange
     * returns BUSY without connecting. The finally block frees the key even when exchange throws.
     */
    private fun fire(ctx: Context, key: String, address: String, frame: ByteArray): Outcome {
        if (!busy.add(key)) return Outcome.BUSY
        try {
            val ex = exchange(ctx, address, CMD_UUID, frame)
            // Only the first reply byte counts, read unsigned: a byte of -1 becomes 255, which is
            // above ST_CLOSING and yields REJECTED.
            val code = ex.reply?.firstOrNull()?.toInt()?.and(0xFF)
            HostService.instance?.log("BLE fire $key: written=${ex.written} code=$code")
            // With no reply, a successful write still means the lock may have acted, hence
            // UNCONFIRMED rather than FAILED.
            if (code == null) return if (ex.written) Outcome.UNCONFIRMED else Outcome.FAILED
            lastCode[key] = code
            // Only the four position codes update lastBistableOpen. ST_OK and the error codes
            // leave the earlier value as it was.
            when (code) {
                BleTexts.ST_OPENED, BleTexts.ST_OPENING -> lastBistableOpen[key] = true
                BleTexts.ST_CLOSED, BleTexts.ST_CLOSING -> lastBistableOpen[key] = false
            }
            // Example: 0x03 ST_OPENING gives OK, and 0x11 ST_BAD_SIGNATURE gives REJECTED.
            return if (code <= BleTexts.ST_CLOSING) Outcome.OK else Outcome.REJECTED
        } finally {
            busy.remove(key)
        }
    }

    /**
     * Sets the lock's clock at most every few hours and writes the signed revocations it has not
     * taken yet (any phone near the lock carries them); runs off the calling thread.
     */
    fun maybeSyncTime(ctx: Context, obj: BleObject, address: String) {
        // Without a cached nonce, neither the time sync nor the revocations are attempted.
        val nonce = AppState.bleAdvCache[obj.id]?.nonce ?: return
        syncTime(ctx, "o:${obj.id}", address, obj.ownerDeviceId) { BleCrypto.buildOwnerTime(obj.ownerSecret, it, nonce) }
    }

    fun maybeSyncTimeGuest(ctx: Context, obj: GuestBleObject, address: String) {
        val nonce = AppState.guestBleAdvCache["${obj.localKeyId}:${obj.bleId}"]?.nonce ?: return
        syncTime(ctx, "g:${obj.localKeyId}:${obj.bleId}", address, obj.ownerDeviceId) {
            BleCrypto.buildGuestTime(obj.token, obj.ownerSig, obj.guestKey, it, nonce)
        }
    }

    /**
     * frame receives the wall-clock time at the moment of writing, so the time is taken on the
     * worker thread just before the exchange.
     */
    private fun syncTime(ctx: Context, key: String, address: String, lockDid: Int, frame: (Long) -> ByteArray) {
        // Example: last accepted at 10:00, so the next sync is due at 16:00. A key never synced
        // subtracts 0 and is due at once.
        val timeDue = System.currentTimeMillis() - (syncedAt[key] ?: 0L) >= TIME_SYNC_GAP_MS
        val revokes = Prefs.pendingBleRevokes(lockDid)
        // && binds before ||. The call returns when there is neither a due sync nor a revocation.
        // busy.add is tried only when there is work, and a sync already running for this key also
        // ends the call.
        if (!timeDue && revokes.isEmpty() || !busy.add("t:$key")) return
        // Each exchange can block up to the timeout, so the work runs on its own thread. The time
        // frame goes first, then one connection per revocation.
        thread(name = "ble-time") {
            try {
                if (timeDue) {
                    val ex = exchange(ctx, address, CMD_UUID, frame(System.currentTimeMillis()))
                    // Only an accepted sync counts; a stale nonce is retried with the next advertise.
                    if (ex.reply?.firstOrNull()?.toInt() == BleTexts.ST_OK) syncedAt[key] = System.currentTimeMillis()
                }
                // Revocation frame: guest id, version, revoked flag, then the owner's signature.
                for (r in revokes) {
                    // The revocation list was read before the thread started. Entries added after
                    // that wait for the next call.
                    val ex = exchange(ctx, address, CMD_UUID, BleCrypto.revokeBody(r.guestId, r.version, r.revoked) + r.sig)
                    // A revocation is marked written only on ST_OK. Otherwise it stays pending and
                    // is written again on a later sync.
                    if (ex.reply?.firstOrNull()?.toInt() == BleTexts.ST_OK) Prefs.markBleRevokeWritten(lockDid, r.guestId, r.version)
                }
            } catch (_: Throwable) {
            } finally {
                // Frees the sync key even after a failure, so the next advertise can try again.
                busy.remove("t:$key")
            }
        }
    }

    /** written: the frame reached the lock; reply: what the lock answered, null if nothing. */
    class Exchange(val written: Boolean, val reply: ByteArray?)

    /**
     * Blocking: connect, discover the service, write [frame] to [charUuid], read the reply back,
     * then disconnect. [onConnected] runs once the service is found, before the write.
     */
    fun exchange(ctx: Context, address: String, charUuid: UUID, frame: ByteArray,
                 onConnected: () -> Unit = {}): Exchange {
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter
        // With no adapter, or Bluetooth off, it returns not written and no reply without
        // connecting.
        if (adapter == null || !adapter.isEnabled) return Exchange(false, null)
        // Whichever callback ends the sequence counts this down. Later countDowns on a zero latch
        // do nothing.
        val done = CountDownLatch(1)
        var written = false
        var reply: ByteArray? = null
        val cb = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    // If discovery cannot be started, the wait ends at once instead of running
                    // into the timeout.
                    if (!g.discoverServices()) done.countDown()
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Any disconnect ends the wait, whatever step was reached, with the written
                    // and reply values gathered so far.
                    done.countDown()
                }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                val ch = g.getService(SERVICE_UUID)?.getCharacteristic(charUuid)
                // A failed discovery, or a lock lacking the service or characteristic, ends the
                // exchange before anything is written.
                if (status != BluetoothGatt.GATT_SUCCESS || ch == null) { done.countDown(); return }
                // Runs on the GATT callback thread, before the write. BlePair uses it to report
                // the Handshake state.
                onConnected()
                // From API 33 writeCharacteristic takes the value and returns a status code.
                // Before that, the value is set on the characteristic and the call returns a
                // Boolean.
                val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    g.writeCharacteristic(ch, frame, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS
                } else {
                    @Suppress("DEPRECATION") ch.setValue(frame)
                    @Suppress("DEPRECATION") g.writeCharacteristic(ch)
                }
                // If the write cannot be queued, onCharacteristicWrite never comes, so the wait
                // ends here.
                if (!ok) done.countDown()
            }

            override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
                written = status == BluetoothGatt.GATT_SUCCESS
                // The reply is read from the same characteristic that was written. If the read
                // cannot start, written stays true and fire reports UNCONFIRMED.
                if (!written || !g.readCharacteristic(ch)) done.countDown()
            }

            // Before API 33 the value comes on the characteristic; from 33 on as an argument.
            @Deprecated("Deprecated in API 33")
            override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
                @Suppress("DEPRECATION")
                if (status == BluetoothGatt.GATT_SUCCESS) reply = ch.value
                // A failed read leaves reply null but still ends the wait.
                done.countDown()
            }

            override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
                if (status == BluetoothGatt.GATT_SUCCESS) reply = value
                // The same as the older overload, with the value passed as an argument.
                done.countDown()
            }
        }
        val gatt = try {
            // autoConnect false makes a direct connection attempt, and the LE transport is forced
            // for dual-mode devices.
            adapter.getRemoteDevice(address).connectGatt(ctx, false, cb, BluetoothDevice.TRANSPORT_LE)
        } catch (e: Exception) {
            HostService.instance?.log("BLE connect $address: ${e.javaClass.simpleName}")
            null
        } ?: return Exchange(false, null)
        // The await result is not checked: on timeout the exchange returns whatever written and
        // reply hold so far.
        done.await(GATT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        // Both calls are needed: disconnect ends the link, and close releases the GATT client.
        // Errors here are ignored.
        try { gatt.disconnect(); gatt.close() } catch (_: Exception) {}
        return Exchange(written, reply)
    }
}
