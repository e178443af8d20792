/*
 * Drives the BLE lock features against StandInLock, a simulated lock that advertises on request
 * and records opens, revocations and the guest ids it served. Each test first pairs through
 * BlePair or plants a guest object in Prefs. It then makes the lock advertise so the app's scan
 * reacts on IO threads, and polls with settle until the expected status, pending event or lock
 * state appears. Prefs and the shared AppState maps are reset before every test because they
 * outlive a single test in the same process.
 */
package com.calvovik.app.ble

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.calvovik.app.data.AppState
import com.calvovik.app.data.GuestBleObject
import com.calvovik.app.host.BleScanWatchdogReceiver
import com.calvovik.app.host.HostService
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.Vault
import com.calvovik.app.store.restartPrefs
import com.calvovik.stubs.ble.StandInLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleLockTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var lock: StandInLock

    @Before
    fun setUp() {
        restartPrefs(ctx)
        // These maps are process-wide, so statuses or armed flags left by an earlier test could
        // satisfy the checks below.
        listOf(AppState.inlineStatuses, AppState.armedAuto, AppState.objectStates).forEach { it.clear() }
        AppState.bleObjects.clear()
        lock = StandInLock(ctx)
    }

    /** Pairs through BlePair while the lock advertises that it waits for pairing. */
    private fun pair(): Int = runBlocking {
        val states = mutableListOf<BlePair.State>()
        // BlePair runs on an IO thread and needs to hear the lock, so this thread keeps
        // advertising every 20 ms until the pairing job finishes; the callback records each state
        // for the Done check.
        val job = async(Dispatchers.IO) { BlePair.run(ctx, "Gate", -100, true) { states += it } }
        while (!job.isCompleted) { lock.advertise(); Thread.sleep(20) }
        val obj = job.await()!!
        assertEquals(BlePair.State.Done, states.last())
        obj.id
    }

    /** Lets the receiver and its fire coroutine finish: main looper work and the IO thread. */
    private fun settle(done: () -> Boolean) {
        // Polls for up to five seconds, draining the main looper each round; on timeout it just
        // returns and the caller's assertions report the failure, and the final idle runs work
        // posted after the condition became true.
        val until = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun approachingOwnObjectOpensTheLockAndShowsOpened() {
        val id = pair()
        Prefs.saveBleTemplate(id, Prefs.GuestTemplate(bleEnabled = true, bleRadiusM = 3))
        lock.advertise(rssi = -30)
        settle { lock.open && AppState.inlineStatuses["b$id"]?.text == "Opened" }
        assertTrue(lock.open)
        assertEquals("Opened", AppState.inlineStatuses["b$id"]?.text)
    }

    @Test
    fun revokingAGuestWritesTheSignedRevocationOntoTheLock() {
        val id = pair()
        val svc = Robolectric.buildService(HostService::class.java).create()
        try {
            // Queues a revocation for guest 7 of the paired lock; it reaches the lock only once
            // the lock is heard, hence the advertise and the wait for the pending list of its did
            // to empty.
            svc.get().sendBleRevoke(id, 7, true, "")
            lock.advertise()
            settle { Prefs.pendingBleRevokes(lock.did).isEmpty() }
            assertEquals(true, lock.revokes[7]?.second)
            assertTrue(Prefs.pendingBleRevokes(lock.did).isEmpty())
        } finally { svc.destroy() }
    }

    /** The bundle of a key the paired lock is shared with carries the guest token the lock checks. */
    @Test
    fun keyBundleCarriesTheLocksTokenForItsGuest() {
        val id = pair()
        shadowOf(Looper.getMainLooper()).idle()
        val kid = Prefs.nextPendingHostKeyId()
        Prefs.setBleSharedToKey("", kid, id, true)
        val (kGuest, bundle) = Vault.buildGuestBundle(Vault.GuestBundlePayload(emptyList(), "", kid))
        val root = Vault.readGuestBundle(kGuest, bundle)!!
        // Of the bundle's arrays, exactly one must start with an object holding a token; single
        // fails if none or several do.
        val share = root.keys().asSequence().mapNotNull { root.optJSONArray(it)?.optJSONObject(0) }.single { it.has("token") }
        assertEquals(lock.did, share.getInt("did"))
        val validUntil = share.getLong("valid_until")
        assertTrue(validUntil > System.currentTimeMillis() / 1000)
        // Recomputing the token from the lock's secret, the guest did stored for the key and the
        // bundle's expiry must give the bytes the bundle carries.
        val (token, _) = StandInLock.guestToken(lock.secret!!, Prefs.getBleGuestDid("", kid), validUntil)
        assertArrayEquals(token, Base64.decode(share.getString("token"), Base64.NO_WRAP))
    }

    private fun guestObject(guestKey: ByteArray? = null): GuestBleObject {
        val secret = BleCrypto.newX25519Private() // the owner's pair secret, known to the lock only
        lock.secret = secret
        // The lock signs a token for guest id 7, and the default guest key is derived from the
        // same secret and id, so a correct request can prove itself to the lock.
        val (token, sig) = StandInLock.guestToken(secret, 7, 0)
        val localId = Prefs.addGuestKey("k".repeat(64), "Host")
        val obj = GuestBleObject(localId, 5, lock.did, "Door", -70, token, sig,
            guestKey ?: BleCrypto.deriveGuestKey(secret, 7), 0, null)
        Prefs.upsertIncomingBleObject(obj)
        Prefs.saveIncomingTemplate(localId, 5, Prefs.GuestTemplate(bleEnabled = true, bleRadiusM = 3))
        // Starts the background scan so the planted object is watched without any pairing.
        BleScanRegistrar.ensure(ctx)
        return obj
    }

    @Test
    fun guestObjectFiresWithItsGuestToken() {
        val g = guestObject()
        lock.advertise(rssi = -30)
        val key = "gb${g.localKeyId}b${g.bleId}"
        settle { Prefs.getPendingBleFireEventsForKey(g.localKeyId).isNotEmpty() }
        assertEquals(7, lock.lastGuestId)
        assertEquals("Opened", AppState.inlineStatuses[key]?.text)
        assertEquals("open", Prefs.getPendingBleFireEventsForKey(g.localKeyId).single().outcome)
    }

    @Test
    fun lockRejectingTheSignatureShowsBadSignature() {
        // A guest key not derived from the lock's secret makes the lock refuse the request, so
        // nothing opens and a rejected fire event is queued.
        val g = guestObject(guestKey = ByteArray(32))
        lock.advertise(rssi = -30)
        val key = "gb${g.localKeyId}b${g.bleId}"
        settle { Prefs.getPendingBleFireEventsForKey(g.localKeyId).isNotEmpty() }
        assertEquals(0, lock.opens)
        assertEquals("Bad signature", AppState.inlineStatuses[key]?.text)
        assertEquals("rejected", Prefs.getPendingBleFireEventsForKey(g.localKeyId).single().outcome)
    }

    @Test
    fun watchdogRunsTheFastScanWhileBluetoothIsOnAndStopsItWhenOff() {
        val id = pair()
        Prefs.saveBleTemplate(id, Prefs.GuestTemplate(bleEnabled = true))
        shadowOf(Looper.getMainLooper()).idle()
        val alarm = Intent(ctx, BleScanWatchdogReceiver::class.java).setAction("com.calvovik.app.BLE_SCAN_WATCHDOG")
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        BleScanWatchdogReceiver().onReceive(ctx, alarm)
        // With Bluetooth on, the watchdog alarm registers one scan callback; after the adapter is
        // disabled, the same alarm removes it.
        assertEquals(1, scanner.scanCallbacks.size)
        shadowOf(adapter).setEnabled(false)
        BleScanWatchdogReceiver().onReceive(ctx, alarm)
        assertEquals(0, scanner.scanCallbacks.size)
    }
}
