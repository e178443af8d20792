package com.calvovik.app.ble

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.data.BleObject
import com.calvovik.app.store.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Pairs a lock that is waiting to be paired: it advertises only its 4-byte device id under
 * [BleCrypto.COMPANY_ID]. The phone writes its X25519 public key to the pairing characteristic and
 * reads back the lock's public key and device id; both sides derive the same owner secret.
 */
object BlePair {
    sealed class State {
        object Searching : State()
        object Found : State()
        object Connecting : State()
        object Handshake : State()
        object Done : State()
        data class Error(val message: String) : State()
    }

    private const val SEARCH_MS = 15_000L
    /** Without simple pairing, the nearest lock heard within this window after the first one. */
    private const val NEAREST_WINDOW_MS = 2_000L

    /**
     * [rssi]: without [simplePair] only a lock heard at least this strong is paired, the
     * strongest one of the window; with [simplePair] the first lock heard. Returns the new object,
     * or null after an Error state.
     */
    suspend fun run(ctx: Context, name: String, rssi: Int, simplePair: Boolean,
                    onState: (State) -> Unit): BleObject? = withContext(Dispatchers.IO) {
        fun fail(msg: String): BleObject? { onState(State.Error(msg)); return null }
        onState(State.Searching)
        val scanner = ctx.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner
            ?: return@withContext fail(ctx.getString(R.string.bt_unavailable))
        val heard = LinkedBlockingQueue<ScanResult>()
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val p = result.scanRecord?.getManufacturerSpecificData(BleCrypto.COMPANY_ID) ?: return
                // A paired lock signs its advertise (16 bytes and more); a waiting one sends its id.
                if (p.size in 4..15 && (simplePair || result.rssi >= rssi)) heard.add(result)
            }
        }
        val filter = ScanFilter.Builder().setManufacturerData(BleCrypto.COMPANY_ID, ByteArray(0)).build()
        try {
            scanner.startScan(listOf(filter), ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), cb)
        } catch (e: SecurityException) {
            return@withContext fail(ctx.getString(R.string.bt_no_permission))
        }
        var pick = heard.poll(SEARCH_MS, TimeUnit.MILLISECONDS)
        if (pick != null && !simplePair) {
            val until = System.currentTimeMillis() + NEAREST_WINDOW_MS
            while (true) {
                val more = heard.poll(until - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: break
                if (more.rssi > pick!!.rssi) pick = more
            }
        }
        try { scanner.stopScan(cb) } catch (_: Exception) {}
        if (pick == null) return@withContext fail(ctx.getString(R.string.pair_err_not_found))
        onState(State.Found)

        onState(State.Connecting)
        val priv = BleCrypto.newX25519Private()
        val ex = BleFire.exchange(ctx, pick.device.address, BleFire.PAIR_UUID, BleCrypto.x25519Public(priv)) {
            onState(State.Handshake)
        }
        val reply = ex.reply
        if (reply == null || reply.size < 32) return@withContext fail(ctx.getString(R.string.pair_err_handshake))
        if (reply.size < 36) return@withContext fail(ctx.getString(R.string.pair_err_no_id_fmt, reply.size))
        val secret = BleCrypto.derivePairSecret(BleCrypto.x25519Shared(priv, reply.copyOfRange(0, 32)))
        val did = (reply[32].toInt() and 0xFF) or ((reply[33].toInt() and 0xFF) shl 8) or
                  ((reply[34].toInt() and 0xFF) shl 16) or ((reply[35].toInt() and 0xFF) shl 24)
        val obj = try {
            val id = Prefs.addBleObject(name.ifBlank { ctx.getString(R.string.ble_object_default) }, secret, did)
            Prefs.getBleObjects().first { it.id == id }
        } catch (e: Exception) {
            return@withContext fail(ctx.getString(R.string.pair_err_save_key))
        }
        Handler(Looper.getMainLooper()).post { AppState.bleObjects.add(obj) }
        try { BleScanRegistrar.ensure(ctx) } catch (_: Throwable) {}
        onState(State.Done)
        obj
    }
}
