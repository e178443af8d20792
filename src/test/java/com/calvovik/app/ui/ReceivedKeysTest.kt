package com.calvovik.app.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calvovik.app.MainActivity
import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.data.ObjAccess
import com.calvovik.app.host.HostService
import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.restartPrefs
import com.calvovik.stubs.keystore.AndroidKeyStore
import org.junit.After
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

/** Received keys (issue 12), on the keys sub-tab of settings, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGmsBarcodeScanning::class, ShadowModuleInstall::class])
class ReceivedKeysTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = StandIn().start()
    private val host = "keyserver.example:${server.port}"
    private var svc: ServiceController<HostService>? = null
    private var scenario: ActivityScenario<MainActivity>? = null
    private fun text(id: Int) = app.getString(id)
    private fun shown(s: String) = compose.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty()

    @Before fun setUp() {
        AndroidKeyStore.install(); restartPrefs(app); AppState.clearAll(); MainActivity.savedTab = 3
        Prefs.setCrashConsentAsked(true); Prefs.setServerHost(host)
    }

    @After fun tearDown() { scenario?.close(); svc?.destroy(); server.close() }

    /**
     * With no URI a plain launch is made; otherwise the link is delivered as the intent's data.
     */
    private fun launch(uri: String? = null) {
        scenario = if (uri == null) ActivityScenario.launch(MainActivity::class.java)
            else ActivityScenario.launch(Intent(Intent.ACTION_VIEW, Uri.parse(uri), app, MainActivity::class.java))
        svc = Robolectric.buildService(HostService::class.java, shadowOf(app).nextStartedService).create()
    }

    // Another install: an owner's gate, a key to it held there, and that key's pass-on as an invite link.
    private fun inviteFromAnotherInstall(): Pair<Int, String> {
        val reg = Api.registerHost("other", host, force = true)
        val (id, secret) = reg.getString("device_id") to reg.getString("device_secret")
        val sid = Api.numberAdd(id, secret, "+100", "Gate", host = host).getInt("id")
        // The held key's user key is a fixed string, used both to create the key and to pass it
        // on.
        val held = "h".repeat(43)
        Api.keyCreate(id, secret, "Held", listOf(sid), userKey = held, delegateDepth = 2,
            access = mapOf(sid to ObjAccess(false, 2, 3)), host = host)
        // The pass-on grants a default ObjAccess on the gate; the server's grp becomes the invite
        // code, and the host is put into the link as "h".
        val grp = Api.keyDelegateCreate(held, "fp-other", mapOf(sid to ObjAccess()), host = host).getString("grp")
        return sid to "calvovik://invite?code=$grp&h=$host"
    }

    @Test fun inviteAddsItsKeyAndDeletingRemovesIt() {
        val (sid, link) = inviteFromAnotherInstall()
        launch(link)
        // Passes once the redeemed key yields an action that belongs to a guest key and targets
        // the gate.
        compose.waitUntil(20_000) { AppState.computeActions().any { it.guestLocalId != null && it.numberId == sid } }
        // The redeemed key first shows an awaiting-owner notice. After it is dismissed, the key is
        // listed under the server host it came from.
        compose.onNodeWithText(text(R.string.delegate_awaiting_owner)).assertExists()
        compose.onNodeWithText(text(R.string.btn_ok)).performClick()
        compose.onNodeWithText(host).assertExists()

        // The row's delete icon opens a prompt whose button has the same text, so both are
        // clicked.
        compose.onNodeWithContentDescription(text(R.string.btn_delete)).performClick()
        compose.onNodeWithText(text(R.string.btn_delete)).performClick()
        compose.waitForIdle()
        assertTrue(shown(text(R.string.add_key_removed)))
        // Deleting must empty both the stored guest keys and the computed actions, not just the
        // list on screen.
        assertTrue(Prefs.getGuestKeys().isEmpty() && AppState.computeActions().isEmpty())
        compose.onNodeWithText(host).assertDoesNotExist()
    }

    @Test fun emptyPasteIsRefusedAndAScanGoesToProcessKey() {
        launch()
        compose.onNodeWithText(text(R.string.settings_add_key)).performClick()
        // Adding with an empty paste closes the dialog and shows the invalid-key notice.
        compose.onNodeWithText(text(R.string.btn_add)).performClick()
        compose.waitUntil(5_000) { shown(text(R.string.add_key_invalid)) }
        assertTrue(!shown(text(R.string.add_key_title)))

        // The scanned text goes to processKey, which cannot parse keys (Vault's patterns are hidden).
        CodeScannerStandIn.text = "https://$host/key#abc"
        compose.onNodeWithText(text(R.string.settings_add_key)).performClick()
        compose.onNodeWithText(text(R.string.add_key_scan)).performClick()
        compose.waitUntil(5_000) { !shown(text(R.string.add_key_title)) }
        assertTrue(shown(text(R.string.add_key_invalid)))
    }
}
