// Stands in for a BLE lock (the door/gate controller the app pairs with and opens over Bluetooth),
// on Robolectric's Bluetooth shadows; it also turns the phone's Bluetooth on. It advertises under
// company id 0x00E0 (waiting for pairing: its 4-byte device id; paired: the signed 24-byte
// advertise with battery info and a state byte), takes the X25519 pairing exchange on the pairing
// characteristic, checks owner/guest fire and time frames on the command characteristic with the
// pair secret, takes the owner's signed guest revocations (a revoked guest gets "key expired"), and answers
// with one reply code of BleTexts. Guest token layout (chosen here, the
// issuing side is not in the app): guest id (2 bytes LE), valid-until seconds (4 bytes LE, 0 = no
// limit), one reserved byte; the owner signature is the first 16 bytes of HMAC(owner secret, token).
package com.calvovik.stubs.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import com.calvovik.app.ble.BleCrypto
import com.calvovik.app.ble.BleFire
import com.calvovik.app.ble.BleTexts
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner

class StandInLock(
    private val ctx: Context,
    val address: String = "C0:FF:EE:00:E0:01",
    val did: Int = 0x0A0B0C0D,
) {
    var secret: ByteArray? = null
    var open = false
    var opens = 0
    var lastGuestId: Int? = null
    var clockMs: Long? = null
    /** Revocations taken, by guest id: (version, revoked). */
    val revokes = mutableMapOf<Int, Pair<Int, Boolean>>()
    private var counter = 1L
    private var seq = 0

    init {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        Shadow.extract<ShadowBluetoothAdapter>(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        Shadow.extract<ShadowBluetoothDevice>(device).setGattConnectionInterceptor { gatt: BluetoothGatt ->
            val sh = Shadow.extract<ShadowBluetoothGatt>(gatt)
            sh.addDiscoverableService(BluetoothGattService(BleFire.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                addCharacteristic(Port(BleFire.CMD_UUID, ::command))
                addCharacteristic(Port(BleFire.PAIR_UUID, ::pair))
            })
            sh.notifyConnection(address)
        }
    }

    /** A characteristic whose written value is answered: the reply is what a read gets back. */
    private class Port(uuid: UUID, val handle: (ByteArray) -> ByteArray) : BluetoothGattCharacteristic(
        uuid, PROPERTY_READ or PROPERTY_WRITE, PERMISSION_READ or PERMISSION_WRITE) {
        @Deprecated("Deprecated in API 33")
        override fun setValue(value: ByteArray?): Boolean = super.setValue(value?.let(handle))
    }

    /** One advertise, delivered to every running scan whose filters match it. */
    fun advertise(rssi: Int = -50): ScanResult {
        val p = payload()
        val record = ScanRecord.parseFromBytes(byteArrayOf((p.size + 3).toByte(), 0xFF.toByte(), 0xE0.toByte(), 0) + p)
        val result = ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), record, rssi, System.nanoTime())
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        for (scan in Shadow.extract<ShadowBluetoothLeScanner>(scanner).activeScans) {
            if (scan.scanFilters().isNotEmpty() && scan.scanFilters().none { it.matches(result) }) continue
            scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            scan.pendingIntent()?.send(ctx, 0, Intent().putParcelableArrayListExtra(
                BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(result)))
        }
        return result
    }

    @Synchronized
    private fun payload(): ByteArray {
        val s = secret ?: return le(did.toLong(), 4)
        val head = le(did.toLong(), 4) + le(counter, 4)
        val ks = hmac(s, byteArrayOf(0x6B, 0x73) + head)
        val info = byteArrayOf(90, 0, 0x12, 1) // battery %, flags, firmware 1.2, hardware model
        val enc = ByteArray(4) { (info[it].toInt() xor ks[it].toInt()).toByte() }
        val sleepS: Byte = 2
        val tag = hmac(s, head + sleepS + enc).copyOf(8)
        val kState = BleCrypto.deriveStateKey(s)
        val bits = (if (open) 1 else 0) or ((seq and 7) shl 1) or (3 shl 4)
        val state = (kState[(counter and 0x0F).toInt()].toInt() xor bits).toByte()
        return head + tag + sleepS + enc + state + hmac(kState, le(counter, 4) + state).copyOf(2)
    }

    /** The nonce a command must carry: the tag of the advertise now on air. */
    private fun nonce() = payload().copyOfRange(8, 16)

    @Synchronized
    private fun pair(appPub: ByteArray): ByteArray {
        if (secret != null || appPub.size != 32) return byteArrayOf(BleTexts.ST_BAD_REQUEST.toByte())
        val priv = BleCrypto.newX25519Private()
        secret = BleCrypto.derivePairSecret(BleCrypto.x25519Shared(priv, appPub))
        return BleCrypto.x25519Public(priv) + le(did.toLong(), 4)
    }

    @Synchronized
    private fun command(f: ByteArray): ByteArray = byteArrayOf(code(f).toByte())

    private fun code(f: ByteArray): Int {
        val s = secret ?: return BleTexts.ST_BAD_REQUEST
        return when (f.size) {
            24 -> owner(s, f.copyOfRange(0, 8), f.copyOfRange(0, 8), f.copyOfRange(8, 24), null)
            32 -> owner(s, "T".toByteArray() + f.copyOfRange(0, 16), f.copyOfRange(8, 16), f.copyOfRange(16, 32), f.copyOfRange(0, 8))
            23 -> revoke(s, f)
            47 -> guest(s, f, f.copyOfRange(23, 31), f.copyOfRange(23, 31), f.copyOfRange(31, 47), null)
            55 -> guest(s, f, "T".toByteArray() + f.copyOfRange(0, 7) + f.copyOfRange(23, 39), f.copyOfRange(31, 39),
                f.copyOfRange(39, 55), f.copyOfRange(23, 31))
            else -> BleTexts.ST_BAD_REQUEST
        }
    }

    private fun owner(s: ByteArray, signed: ByteArray, nonce: ByteArray, tag: ByteArray, time: ByteArray?): Int {
        if (!hmac(s, signed).copyOf(16).contentEquals(tag)) return BleTexts.ST_BAD_SIGNATURE
        return accept(nonce, time)
    }

    private fun guest(s: ByteArray, f: ByteArray, signed: ByteArray, nonce: ByteArray, tag: ByteArray, time: ByteArray?): Int {
        val token = f.copyOfRange(0, 7)
        if (!hmac(s, token).copyOf(16).contentEquals(f.copyOfRange(7, 23))) return BleTexts.ST_BAD_SIGNATURE
        val guestId = (token[0].toInt() and 0xFF) or ((token[1].toInt() and 0xFF) shl 8)
        if (revokes[guestId]?.second == true) return BleTexts.ST_KEY_EXPIRED
        if (!hmac(BleCrypto.deriveGuestKey(s, guestId), signed).copyOf(16).contentEquals(tag)) return BleTexts.ST_BAD_SIGNATURE
        val until = (0 until 4).fold(0L) { acc, i -> acc or ((token[2 + i].toLong() and 0xFF) shl (8 * i)) }
        if (until != 0L && until < System.currentTimeMillis() / 1000) return BleTexts.ST_KEY_EXPIRED
        val code = accept(nonce, time)
        if (time == null && code == BleTexts.ST_OPENED) lastGuestId = guestId
        return code
    }

    private fun revoke(s: ByteArray, f: ByteArray): Int {
        if (!hmac(s, "rev".toByteArray() + f.copyOf(7)).copyOf(16).contentEquals(f.copyOfRange(7, 23))) return BleTexts.ST_BAD_SIGNATURE
        val guestId = (f[0].toInt() and 0xFF) or ((f[1].toInt() and 0xFF) shl 8)
        val version = (0 until 4).fold(0) { acc, i -> acc or ((f[2 + i].toInt() and 0xFF) shl (8 * i)) }
        if (version > (revokes[guestId]?.first ?: 0)) revokes[guestId] = version to (f[6].toInt() == 1)
        return BleTexts.ST_OK
    }

    /** A fresh nonce opens (or sets the clock); each accepted command moves the advertise on. */
    private fun accept(nonce: ByteArray, time: ByteArray?): Int {
        if (!nonce.contentEquals(nonce())) return BleTexts.ST_REQUEST_EXPIRED
        counter++
        if (time != null) {
            clockMs = (0 until 8).fold(0L) { acc, i -> acc or ((time[i].toLong() and 0xFF) shl (8 * i)) }
            return BleTexts.ST_OK
        }
        open = true; opens++; seq++
        return BleTexts.ST_OPENED
    }

    companion object {
        fun le(v: Long, n: Int) = ByteArray(n) { ((v ushr (8 * it)) and 0xFF).toByte() }
        fun hmac(key: ByteArray, msg: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(msg)

        /** A token as the owner's side issues it for [guestId]: (token, owner signature). */
        fun guestToken(secret: ByteArray, guestId: Int, validUntilSec: Long): Pair<ByteArray, ByteArray> {
            val token = le(guestId.toLong(), 2) + le(validUntilSec, 4) + 0.toByte()
            return token to hmac(secret, token).copyOf(16)
        }
    }
}
