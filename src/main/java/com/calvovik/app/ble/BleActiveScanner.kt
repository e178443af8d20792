package com.calvovik.app.ble

import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import com.calvovik.app.host.HostService
import com.calvovik.app.store.Prefs

/**
 * The fast scan that runs next to the background scan while some object opens by approach.
 * Its results go the same way as the background batches: to [BleScanReceiver].
 * BleScanWatchdogReceiver decides when it is stopped, kept or restarted.
 */
object BleActiveScanner {
    /** Unseen this long: the objects are far away, and restarts are spaced out. */
    private const val FAR_MS = 5L * 60 * 1000
    private const val FAR_RESTART_GAP_MS = 2L * 60 * 1000

    @Volatile private var scanner: BluetoothLeScanner? = null
    @Volatile private var callback: ScanCallback? = null
    @Volatile private var startedAt = 0L

    /** Bluetooth is on and some own or shared object opens by approach. */
    fun gateOpen(ctx: Context): Boolean {
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter
        if (adapter == null || !adapter.isEnabled) return false
        Prefs.init(ctx)
        return Prefs.getBleObjects().any { Prefs.getBleTemplate(it.id).bleEnabled } ||
            Prefs.getGuestKeys().any { key ->
                Prefs.getIncomingBleObjects(key.localId).any { Prefs.getIncomingTemplate(it.localKeyId, it.bleId)?.bleEnabled == true }
            }
    }

    fun farAway(staleMs: Long): Boolean = staleMs > FAR_MS

    fun farRestartDue(nowMs: Long): Boolean = nowMs - startedAt >= FAR_RESTART_GAP_MS

    fun restart(ctx: Context) {
        stop()
        ensure(ctx)
    }

    @Synchronized
    fun ensure(ctx: Context) {
        if (callback != null) return
        val s = ctx.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner ?: return
        val app = ctx.applicationContext
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) = deliver(listOf(result))
            override fun onBatchScanResults(results: MutableList<ScanResult>) = deliver(results)
            private fun deliver(results: List<ScanResult>) {
                app.sendBroadcast(Intent(app, BleScanReceiver::class.java)
                    .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, ArrayList(results)))
            }
            override fun onScanFailed(errorCode: Int) {
                HostService.instance?.log("BLE active scan failed: $errorCode")
            }
        }
        val filter = ScanFilter.Builder().setManufacturerData(BleCrypto.COMPANY_ID, ByteArray(0)).build()
        s.startScan(listOf(filter), ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), cb)
        scanner = s
        callback = cb
        startedAt = System.currentTimeMillis()
    }

    @Synchronized
    fun stop() {
        val cb = callback ?: return
        try { scanner?.stopScan(cb) } catch (_: Exception) {}
        callback = null
        scanner = null
    }
}
