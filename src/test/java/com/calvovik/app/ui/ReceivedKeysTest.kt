package com.calvovik.app.ui

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.calvovik.app.data.ActionSource
import com.calvovik.app.data.AppState
import com.calvovik.app.data.ObjAccess
import com.calvovik.app.host.HostService
import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.ShareIn
import com.calvovik.app.store.Vault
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
import org.robolectric.annotation.Config
import stubs.scanner.CodeScannerStandIn
import stubs.scanner.ShadowGmsBarcodeScanning
import stubs.scanner.ShadowModuleInstall
import stubs.server.StandIn

/** Received keys (issue 12): an invite, the list, deleting, pasting and scanning. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGmsBarcodeScanning::class, ShadowModuleInstall::class])
class ReceivedKeysTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = StandIn().start()
    private val host = "keyserver.example:${server.port}"
    private val snacks = mutableListOf<String>()
    private lateinit var svc: ServiceController<HostService>

    @Before fun setUp() {
        AppState.clearAll()
        Prefs.init(app)
        Prefs.setServerHost(host)
        HostService.start(app)
        svc = Robolectric.buildService(HostService::class.java, shadowOf(app).nextStartedService).create()
    }

    @After fun tearDown() { svc.destroy(); server.close() }

    // Another install: an owner's gate, a key to it held there, and that key's pass-on.
    private fun inviteFromAnotherInstall(): String {
        val (id, secret) = Api.registerHost("other", host).let { it.getString("device_id") to it.getString("device_secret") }
        val sid = Api.numberAdd(id, secret, "+100", "Gate", "call", host = host).getInt("id")
        Api.numberUpdate(id, secret, sid, JSONObject().put("data_cipher",
            Vault.buildDataCipher(sid, mapOf("phone" to "+100", "label" to "Gate"))), host)
        val held = "h".repeat(43)
        Api.keyCreate(id, secret, "Held", listOf(sid), userKey = held, delegateDepth = 2,
            access = mapOf(sid to ObjAccess(false, 2, 3)), host = host)
        return Api.keyDelegateCreate(held, "fp-other", mapOf(sid to ObjAccess()), host = host).getString("grp")
    }

    @Test fun inviteAddsTheKeyAndDeletingRemovesIt() {
        assertEquals(ShareIn.Result.OK, ShareIn.accept(inviteFromAnotherInstall(), null, host))
        val local = Prefs.getGuestKeys().single().localId
        compose.setContent { ReceivedKeysSection { snacks += it } }
        compose.waitUntil(30_000) { AppState.computeActions().any { it.source == ActionSource.GUEST && it.guestLocalId == local } }
        compose.onNodeWithText(host).assertExists()

        compose.onNodeWithContentDescription("Delete").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitForIdle()
        assertEquals(listOf(app.getString(com.calvovik.app.R.string.add_key_removed)), snacks)
        assertTrue(Prefs.getGuestKeys().isEmpty())
        assertTrue(AppState.computeActions().none { it.guestLocalId == local })
        compose.onNodeWithText(host).assertDoesNotExist()
    }

    @Test fun emptyPasteIsRefusedAndAScanGoesToProcessKey() {
        compose.setContent { ReceivedKeysSection { snacks += it } }
        compose.onNodeWithText("Add key").performClick()
        compose.onNodeWithText("Add").performClick()
        compose.waitForIdle()
        assertEquals(listOf("This is not a valid key."), snacks)

        // A plain site link is an install link; other text goes to processKey (keys as text stay unparsed).
        CodeScannerStandIn.text = "https://keyshare.example/app"
        compose.onNodeWithText("Add key").performClick()
        compose.onNodeWithText("Scan QR").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Not a key").assertExists()
        compose.onNodeWithText("OK").performClick()
        CodeScannerStandIn.text = "https://$host/key#abc"
        compose.onNodeWithText("Scan QR").performClick()
        compose.waitForIdle()
        assertEquals(2, snacks.count { it == "This is not a valid key." })
        assertTrue(compose.onAllNodesWithText("Add a key").fetchSemanticsNodes().isEmpty())
    }
}
