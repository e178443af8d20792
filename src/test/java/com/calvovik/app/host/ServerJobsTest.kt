package com.calvovik.app.host

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.calvovik.app.R
import com.calvovik.app.RestoreHostAction
import com.calvovik.app.data.ActionState
import com.calvovik.app.data.AppState
import com.calvovik.app.net.Api
import com.calvovik.app.net.NetRoute
import com.calvovik.app.store.Crypto
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.restartPrefs
import com.calvovik.app.store.Vault
import com.calvovik.stubs.keystore.AndroidKeyStore
import java.io.File
import stubs.server.StandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/** HostService against the backend stand-in: a received key's connection and a server restore. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = StandIn().start()
    private val host = "keyserver.example:${server.port}"
    private lateinit var svc: ServiceController<HostService>
    private lateinit var owner: Pair<String, String>

    @Before fun setUp() {
        AndroidKeyStore.install(); AppState.clearAll()
        restartPrefs(app)
        Prefs.setServerHost(host)
        val reg = Api.registerHost("android-host", host)
        owner = reg.getString("device_id") to reg.getString("device_secret")
        // Saving the registration as the owner account makes the service act as this host's owner.
        Prefs.saveOwnerAccount(host, owner.first, owner.second)
    }

    @After fun tearDown() { svc.destroy(); server.close() }

    private fun startService(): HostService {
        HostService.start(app)
        // HostService.start only records the start intent under Robolectric; the service is then
        // built from that intent and created without a start command.
        svc = Robolectric.buildService(HostService::class.java, shadowOf(app).nextStartedService).create()
        return svc.get()
    }

    private fun until(what: String, cond: () -> Boolean) {
        // Up to 200 rounds of 25 ms, about five seconds, draining the main looper before each
        // check and failing with the name of what never happened.
        repeat(200) { ShadowLooper.idleMainLooper(); if (cond()) return; Thread.sleep(25) }
        throw AssertionError("timed out waiting for $what")
    }

    /** A number as the add-object sheet creates it: server id, local id, encrypted phone and label. */
    private fun addNumber(phone: String, label: String): Int {
        val sid = Api.numberAdd(owner.first, owner.second, phone, label, "call", host = host).getInt("id")
        // The data cipher is built for the local id that Prefs maps to this host and server id, so
        // the service can read the phone and label back after its sync.
        val local = Prefs.localIdFor(host, sid)
        Api.numberUpdate(owner.first, owner.second, sid,
            JSONObject().put("data_cipher", Vault.buildDataCipher(local, mapOf("phone" to phone, "label" to label))), host)
        return local
    }

    /** The owner's Gate with reactions [react], and a key to it that this install also holds as a guest, connected over its socket. */
    private inner class GuestOfOwnGate(react: String = "auto") {
        /**
         * Initialised before the init block because it is declared first, so the key created there
         * can already list the gate.
         */
        val gate = addNumber("+100", "Gate")
        val kid: Int
        val s: HostService
        val lid: Int
        val nid: Int
        init {
            shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
            val userKey = "k".repeat(43)
            kid = Api.keyCreate(owner.first, owner.second, "Guest", listOf(gate), userKey = userKey, host = host).getInt("id")
            // The owner side keeps the plain key and a reaction per key and number; the tests
            // below use auto, ask and off.
            Prefs.saveKeyPlain(host, kid, userKey)
            Prefs.setKeyNumberCallReact(host, kid, gate, react)
            s = startService()
            lid = Prefs.addGuestKey(userKey, "", host)
            s.addGuestRuntime(lid, userKey, host)
            // Ready once the guest side has seen its one number and the owner's socket for this
            // host is online.
            until("guest_ok and owner socket") { AppState.guests.any { it.localId == lid && it.numbers.size == 1 } &&
                AppState.onlineBySourceState.value.containsKey("host:$host") }
            nid = AppState.guests.first { it.localId == lid }.numbers.single().id
        }
        /**
         * Sends a call request for the gate over the guest's own socket connection; its status
         * shows under g<lid>n<nid>.
         */
        fun press() = s.guestConn(lid)!!.sendCall(nid)
        fun status() = AppState.inlineStatuses["g${lid}n$nid"]?.text
    }

    @Test fun receivedKeyConnectsAndFollowsTheOwnersChanges() {
        val g = GuestOfOwnGate()
        assertTrue(!Prefs.isGuestKeyPaused(g.lid))
        // Turning the key off must pause the guest key and take the guest offline.
        Api.keySetMode(owner.first, owner.second, g.kid, "off", host)
        until("mode_update") { Prefs.isGuestKeyPaused(g.lid) }
        until("offline") { AppState.guests.first { it.localId == g.lid }.state == ActionState.OFFLINE }
        val door = addNumber("+200", "Door")
        val passOn = AppState.passOnVersion.value
        Api.keyEdit(owner.first, owner.second, g.kid, listOf(g.gate, door), host = host)
        // Editing the key to two numbers must reach the guest and raise passOnVersion past the
        // value read before the edit.
        until("numbers_update") { AppState.guests.first { it.localId == g.lid }.numbers.size == 2 && AppState.passOnVersion.value > passOn }
    }

    @Test fun ownersMessageOverTheKeysSocketIsShownAsANotification() {
        val g = GuestOfOwnGate()
        val kGuest = ByteArray(32) { it.toByte() }
        Prefs.setIncomingGuestKGuest(g.lid, kGuest)
        Api.messageSend(owner.first, owner.second, g.kid, Crypto.encryptString(kGuest, "Gate is open"), host)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The message arrives over the key's socket, not as a push, and is shown as notification
        // 9001.
        until("notification") { nm.getNotification(9001) != null }
        assertEquals("Gate is open", nm.getNotification(9001).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test fun aNetworkComingUpReconnectsTheKeysSocketAtOnce() {
        val lid = GuestOfOwnGate().lid
        // NetRoute watches the network once per process; an earlier test of this JVM took that start.
        NetRoute::class.java.getDeclaredField("watching").apply { isAccessible = true }.setBoolean(null, false)
        NetRoute.watchNetworkChanges(app)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
        val log = File(app.filesDir, "host.log")
        // Reconnected at once: a new socket opens right after the network-up reconnect, without the backoff's wait.
        until("reconnect and open") { log.readText().substringAfter("guest[$lid] ws reconnect", "").contains("guest[$lid] ws open") }
    }

    private val telecom get() = shadowOf(app.getSystemService(TelecomManager::class.java))

    @Test fun guestPressOnAnAskNumberWaitsForTheOwnersAllow() {
        val g = GuestOfOwnGate("ask")
        g.press()
        until("confirm asked") { AppState.pendingConfirm.value != null && g.status() == app.getString(R.string.guest_call_awaiting) }
        assertTrue(telecom.allOutgoingCalls.isEmpty())
        // Allowing the pending confirm lets the call go ahead: it dials the gate and the pending
        // confirm is cleared.
        g.s.answerConfirm(AppState.pendingConfirm.value!!.callId, true)
        until("dialing") { g.status() == app.getString(R.string.guest_call_dialing) }
        assertEquals("+100", telecom.onlyOutgoingCall.address.schemeSpecificPart)
        assertEquals(null, AppState.pendingConfirm.value)
    }

    @Test fun guestPressWithReactionsOffIsDeclinedWithoutACall() {
        val g = GuestOfOwnGate("off")
        g.press()
        until("declined") { g.status() == app.getString(R.string.guest_call_declined) }
        assertTrue(telecom.allOutgoingCalls.isEmpty())
    }

    @Test fun guestPressWhileTheOwnerIsInACallIsBusyUnlessServedDuringCalls() {
        val g = GuestOfOwnGate("auto")
        // The phone is off hook, so an auto press is answered busy until serving during calls is
        // enabled for this key and number.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        g.press()
        until("busy") { g.status() == app.getString(R.string.guest_call_busy) }
        assertTrue(telecom.allOutgoingCalls.isEmpty())
        Prefs.setKeyNumberServeInCall(host, g.kid, g.gate, true)
        g.press()
        until("dialing") { g.status() == app.getString(R.string.guest_call_dialing) }
        assertEquals("+100", telecom.onlyOutgoingCall.address.schemeSpecificPart)
    }

    @Test fun restoreReaddsTheObjectsUnderNewIds() {
        val gate = addNumber("+100", "Gate")
        startService()
        until("host sync") { AppState.hostNumbers.any { it.id == gate && it.label == "Gate" } }
        // Records the server's object ids, then wipes them so the restore has to add the number
        // again.
        val lost = server.objects.keys.toSet()
        server.objects.clear()
        RestoreHostAction(host, app).invoke()
        until("restore report") { AppState.restoreReport.value != null }
        assertEquals(1, server.objects.size)
        assertTrue(server.objects.keys.none { it in lost })
        // The synced number must keep its phone and label but carry a new id.
        until("synced numbers") { AppState.hostNumbers.singleOrNull()?.let { it.id != gate && it.phone == "+100" } == true }
        assertEquals("Gate", AppState.hostNumbers.single().label)
        assertNotEquals(gate, AppState.hostNumbers.single().id)
    }
}
