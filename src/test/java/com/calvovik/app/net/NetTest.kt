package com.calvovik.app.net

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import androidx.test.core.app.ApplicationProvider
import com.calvovik.app.store.GuestSign
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.restartPrefs
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import stubs.network.ShadowNetworkLookup
import stubs.server.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNetworkLookup::class])
class NetTest {
    private val server = StandIn().start()
    private val host = "keyserver.example:${server.port}"

    @Before fun setUp() { restartPrefs(ApplicationProvider.getApplicationContext()); Prefs.setServerHost(host) }
    @After fun tearDown() = server.close()

    /**
     * Registers a host through the server set in Prefs and returns its device id and secret.
     */
    private fun register() = Api.registerHost("phone").let { it.getString("device_id") to it.getString("device_secret") }

    /** An owner's host with one number and a guest key on it; returns the key. */
    private fun issuedKey(): String {
        val (id, secret) = register()
        val num = Api.numberAdd(id, secret, "", "Gate").getInt("id")
        val key = Prefs.genUserKey()
        assertTrue(Api.keyCreate(id, secret, "Guest", listOf(num), userKey = key).getInt("id") > 0)
        return key
    }

    @Test
    fun hostRegistersThenAddsAndDeletesANumber() {
        val (id, secret) = register()
        val num = Api.numberAdd(id, secret, "", "Gate", dataCipher = "v1:x").getInt("id")
        assertTrue(num > 0)
        // The first delete answers without an error field; deleting again gives not_found, and a
        // wrong secret gives auth.
        assertEquals("", Api.numberDelete(id, secret, num).optString("error"))
        assertEquals("not_found", Api.numberDelete(id, secret, num).optString("error"))
        assertEquals("auth", Api.numberAdd(id, "wrong", "", "").optString("error"))
    }

    @Test
    fun signedRequestIsAcceptedAndAWrongSignatureRefused() {
        val key = issuedKey()
        // A request signed with the issued key is accepted as valid, with is_own 0.
        val v = Api.postSigned("key_validate.php", JSONObject(), key)
        assertEquals(1, v.optInt("valid"))
        assertEquals(0, v.optInt("is_own"))
        // Signed with a device key the server never saw.
        assertEquals("auth", Api.keyMove(key, "other-device", "new-device", host).optString("error"))
    }

    @Test
    fun wsClientOpensSendsReceivesAndReconnectsAfterADrop() {
        val key = issuedKey()
        val got = LinkedBlockingQueue<String>()
        // lateinit because the state callback sends through ws, which exists only once the
        // constructor returns.
        lateinit var ws: WsClient
        // Only the first word of each state string is queued. On open the callback signs and sends
        // a guest_hello, so every reconnect repeats the hello, which the second guest_ok below
        // depends on.
        ws = WsClient("wss://$host/ws", { got += it.getString("type") }, { st ->
            got += st.substringBefore(' ')
            if (st == "open") {
                val f = GuestSign.helloFields(key, "fp1")
                ws.send(JSONObject().put("type", "guest_hello").put("key_id", f["key_id"]).put("ts", f["ts"])
                    .put("nonce", f["nonce"]).put("sig", f["sig"]).put("device_fp", "fp1"))
            }
        }, {})
        ws.connect()
        // Waits up to 10 s per event; a timeout yields null and fails the comparison.
        fun next() = got.poll(10, TimeUnit.SECONDS)
        assertEquals(listOf("open", "guest_ok", "host_status"), listOf(next(), next(), next()))
        // Dropping the server's sockets must surface closed or error, after which the client must
        // reconnect by itself.
        server.dropSockets()
        assertTrue(next() in setOf("closed", "error"))
        assertEquals(listOf("open", "guest_ok", "host_status"), listOf(next(), next(), next()))
        ws.close()
    }

    /** A blocked WiFi with mobile data up, as the app's own request gets it; returns the mobile network. */
    private fun blockedWifiWithMobileData(): Network {
        val app: Application = ApplicationProvider.getApplicationContext()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Home") })
        Prefs.addBlockedNet("Home", null)
        // Snapshots the callbacks so the one ensureCellular registers can be told apart.
        val before = shadowOf(cm).networkCallbacks.toSet()
        // NetRoute requests mobile data once per process; an earlier test of this JVM made that request.
        NetRoute::class.java.getDeclaredField("requested").apply { isAccessible = true }.setBoolean(null, false)
        NetRoute.ensureCellular()
        // A cellular network with internet access and no roaming is announced only to the callback
        // ensureCellular added, which lets decide choose CELL for the blocked SSID.
        val cell = ShadowNetwork.newInstance(42)
        shadowOf(cm).setNetworkCapabilities(cell, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        })
        (shadowOf(cm).networkCallbacks - before).single().onAvailable(cell)
        assertEquals(NetRoute.Kind.CELL, NetRoute.decide(app).kind)
        return cell
    }

    /** On a blocked WiFi a request goes through mobile data: its name is looked up and its socket bound there. */
    @Test
    fun onABlockedWifiARequestReachesTheServerThroughMobileData() {
        val cell = blockedWifiWithMobileData()
        val cm = ApplicationProvider.getApplicationContext<Application>().getSystemService(ConnectivityManager::class.java)
        // Listing the cellular network as a connected mobile network lets the lookup resolve on
        // it; the request then binds its socket to it.
        shadowOf(cm).addNetwork(cell, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        register()
        assertTrue(server.hosts.isNotEmpty())
        assertTrue(shadowOf(cell).boundSocketCount() > 0)
    }

    /** A request whose lookup fails on mobile data (the system does not list that network) goes nowhere else. */
    @Test
    fun onABlockedWifiARequestGoesOnlyThroughMobileData() {
        blockedWifiWithMobileData()
        // Without that listing the lookup fails, and the request must fail rather than fall back
        // to the blocked WiFi.
        assertTrue(runCatching { register() }.isFailure)
        assertTrue(server.hosts.isEmpty())
    }
}
