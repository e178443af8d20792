package com.calvovik.app.ble

import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Build
import com.calvovik.app.store.Prefs

/**
 * The background scan: the system delivers matching advertises in batches to [BleScanReceiver]
 * through a PendingIntent, also while the app is not running. It runs while any own object or
 * visible shared object exists.
 */
object BleScanRegistrar {
    fun ensure(ctx: Context) {
        Prefs.init(ctx)
        val needed = Prefs.getBleObjects().isNotEmpty() || Prefs.getGuestKeys().any { key ->
            Prefs.getIncomingBleObjects(key.localId).any { !Prefs.isIncomingBleHidden(it.localKeyId, it.bleId) }
        }
        val scanner = ctx.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner ?: return
        // Mutable: the system fills the scan results into the intent.
        val pi = PendingIntent.getBroadcast(ctx, 0, Intent(ctx, BleScanReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0))
        scanner.stopScan(pi)
        if (!needed) return
        val filter = ScanFilter.Builder().setManufacturerData(BleCrypto.COMPANY_ID, ByteArray(0)).build()
        scanner.startScan(listOf(filter),
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(), pi)
    }
}
