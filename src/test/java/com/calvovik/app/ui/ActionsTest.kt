/*
 * Runs MainActivity against a local key server, a webhook receiver and a BLE lock object to check
 * the actions tab. A phone gate places a call, a webhook posts its secret, and a guest key's Door
 * is opened through the server. A confirm-first action waits for its button, and a lock's refusal
 * is shown to the user. Each test registers its own cleanup in closers, and setUp first resets the
 * keystore, Prefs, AppState and the saved tab.
 */
package com.calvovik.app.ui

import android.Manifest
import android.app.Application
import android.os.Looper
import android.telecom.TelecomManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calvovik.app.MainActivity
import com.calvovik.app.R
import com.calvovik.app.ble.BleCrypto
import com.calvovik.app.data.AppState
import com.calvovik.app.data.GuestBleObject
import com.calvovik.app.data.HostNumberInfo
import com.calvovik.app.host.HostService
import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.Vault
import com.calvovik.app.store.restartPrefs
import com.calvovik.stubs.ble.StandInLock
import com.calvovik.stubs.keystore.AndroidKeyStore
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.server.StandIn

/** The actions tab (issue 10) through MainActivity: each source fires from its card; confirm-first. */
@RunWith(RobolectricTestRunner::class)
class ActionsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Cleanup steps run last-added first, so the activity closes before the service and the
     * servers it talks to.
     */
    private val closers = mutableListOf<() -> Unit>()
    private val sent get() = app.getString(R.string.action_request_sent)
    /**
     * These are the numbers of every outgoing call the Telecom shadow recorded; schemeSpecificPart
     * drops the tel: scheme, leaving for example +100.
     */
    private val calls get() = shadowOf(app.getSystemService(TelecomManager::class.java)).allOutgoingCalls.map { it.address.schemeSpecificPart }

    @Before fun setUp() {
        // The keystore stub is installed before Prefs reopens its stores. savedTab is reset
        // because it is a static field that outlives each activity.
        AndroidKeyStore.install(); restartPrefs(app); AppState.clearAll(); MainActivity.savedTab = -1
        Prefs.setCrashConsentAsked(true)
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
    }

    @After fun tearDown() = closers.reversed().forEach { it() }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { closers += it::close }

    @Test fun eachSourceFiresFromItsCardAndShowsItsStatus() {
        val server = StandIn().start().also { closers += it::close }
        val hook = MockWebServer().apply { enqueue(MockResponse()); start() }.also { closers += it::shutdown }
        val host = "keyserver.example:${server.port}"
        Prefs.setServerHost(host)
        // Another install owns the Door and gave this one a key to it.
        val (oid, osec) = Api.registerHost("other", host).let { it.getString("device_id") to it.getString("device_secret") }
        val door = Api.numberAdd(oid, osec, "+200", "", host = host).getInt("id")
        Api.numberUpdate(oid, osec, door, JSONObject().put("label", "Door"), host)
        val userKey = "k".repeat(43)
        val kid = Api.keyCreate(oid, osec, "Guest", listOf(door), userKey = userKey, host = host).getInt("id")
        val lid = Prefs.addGuestKey(userKey, "", host)
        // The Door's automation is in route mode: a press of it only opens.
        Prefs.saveIncomingTemplate(lid, door, Prefs.GuestTemplate(geoMode = "route"))
        Prefs.setIncomingWhToggle(lid, door, true)
        // This install's own objects: a phone gate and a webhook.
        val (id, sec) = Api.registerHost("android-host", host).let { it.getString("device_id") to it.getString("device_secret") }
        Prefs.saveOwnerAccount(host, id, sec)
        for ((label, type) in listOf("Gate" to "call", "Hook" to "webhook")) {
            val sid = Api.numberAdd(id, sec, "+100", label, type, host = host).getInt("id")
            // Each object's data_cipher holds its phone and label, built for the server id it was
            // just given.
            Api.numberUpdate(id, sec, sid, JSONObject().put("data_cipher", Vault.buildDataCipher(sid, mapOf("phone" to "+100", "label" to label))), host)
            // Webhook settings are keyed as h plus the server id, the same form the action ids
            // take.
            if (type == "webhook") Prefs.setWebhook("h$sid", hook.url("/open").toString(), "s3cret")
        }
        HostService.start(app)
        // start only queues the intent; the controller builds the service from that intent, and
        // create runs its onCreate.
        val svc: ServiceController<HostService> = Robolectric.buildService(HostService::class.java, shadowOf(app).nextStartedService).create()
        closers += { svc.destroy() }
        launch()
        // Waits until computeActions lists all three objects by name, that is, until the owner's
        // numbers and the guest key have loaded.
        compose.waitUntil(20_000) { listOf("Gate", "Hook", "Door").all { l -> AppState.computeActions().any { it.name == l } } }

        compose.onNodeWithText("Gate").performClick()
        compose.waitUntil(5_000) { calls == listOf("+100") }
        compose.onNode(hasText(sent) and hasAnyAncestor(hasText("Gate"))).assertExists()
        compose.onNodeWithText("Hook").performClick()
        // takeRequest blocks up to 10 s for the webhook call. A null result fails through !!, and
        // the body must carry the stored secret as a JSON field.
        assertTrue(hook.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8().contains("\"secret\":\"s3cret\""))
        compose.onNode(hasText(sent) and hasAnyAncestor(hasText("Hook"))).assertExists()
        // The Door card can sit below the first two cards, so scrolling the list brings it on
        // screen before the click.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Door"))
        compose.onNodeWithText("Door").performClick()
        // The server's call log is read under its lock. The press must reach it as an open for
        // this key and the Door's number, because route mode only opens.
        compose.waitUntil(10_000) { synchronized(server) { server.calls.any { it.optInt("key_id") == kid && it.optInt("number_id") == door && it.optString("action") == "open" } } }
    }

    @Test fun aConfirmFirstActionFiresOnlyAfterConfirming() {
        AppState.hostNumbers.add(HostNumberInfo("", 1, "+100", "Gate"))
        // The template is saved under the empty host and id 1 of the Gate above, with
        // requireConfirmation on.
        Prefs.saveGuestTemplate("", 0, 1, Prefs.GuestTemplate(requireConfirmation = true))
        launch()
        compose.onNodeWithText("Gate").performClick()
        compose.onNodeWithText(app.getString(R.string.action_tap_to_call)).assertExists()
        // The first tap only shows the prompt; no call is placed until the call button is pressed.
        assertEquals(emptyList<String>(), calls)
        compose.onNodeWithText(app.getString(R.string.btn_call)).performClick()
        compose.waitUntil(5_000) { calls == listOf("+100") }
    }

    @Test fun aLockAnsweringBadSignatureToATapShowsItsAnswer() {
        val lock = StandInLock(app)
        val secret = BleCrypto.newX25519Private().also { lock.secret = it }
        val (token, sig) = StandInLock.guestToken(secret, 7, 0)
        // The guest key does not match the token: the lock refuses the signature.
        val lid = Prefs.addGuestKey("k".repeat(64), "Host")
        Prefs.upsertIncomingBleObject(GuestBleObject(lid, 5, lock.did, "Door", -70, token, sig, ByteArray(32), 0, null))
        HostService.start(app)
        val svc: ServiceController<HostService> = Robolectric.buildService(HostService::class.java, shadowOf(app).nextStartedService).create()
        closers += { svc.destroy() }
        lock.advertise()
        // Running the main looper lets the started service handle the lock's advertisement before
        // the activity starts.
        shadowOf(Looper.getMainLooper()).idle()
        launch()
        compose.onNodeWithText("Door").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Bad signature").fetchSemanticsNodes().isNotEmpty() }
        // The lock's refusal leaves its open count at zero.
        assertEquals(0, lock.opens)
    }
}
