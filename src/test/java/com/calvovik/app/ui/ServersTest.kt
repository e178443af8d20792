/*
 * Drives MainActivity under Robolectric against two StandIn servers, each started on its own port
 * and addressed under its own host name, to check the server list in settings and the restore
 * flow. Before each test, preferences and app state are reset, server A is set as the current
 * host, and this phone is registered on A as owner. Each test then launches the activity on a
 * saved tab and reads results from two places: the Compose semantics tree, and the hosts and
 * objects that each StandIn has recorded. tearDown closes the activity, any HostService the test
 * built, and both servers.
 */
package com.calvovik.app.ui

import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calvovik.app.MainActivity
import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.data.HostNumberInfo
import com.calvovik.app.host.HostService
import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.restartPrefs
import com.calvovik.stubs.keystore.AndroidKeyStore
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
import stubs.server.StandIn

/** The servers part of the settings screen (issue 13): two stand-in backends on this machine under two names. */
@RunWith(RobolectricTestRunner::class)
// A tall screen: on the default one the server dialog's buttons fall below its window and take no click.
@Config(qualifiers = "h900dp")
class ServersTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit 4 creates a new instance of the class for each test method, so every test gets two
     * freshly started servers.
     */
    private val a = StandIn().start()
    private val b = StandIn().start()
    /**
     * The two hosts differ in both name and port, so the per-host entries in Prefs (owner
     * accounts, local ids) never collide.
     */
    private val hostA = "keyserver.example:${a.port}"
    private val hostB = "hub.example:${b.port}"
    private var scenario: ActivityScenario<MainActivity>? = null
    private var svc: ServiceController<HostService>? = null
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Unlike onNodeWithText, this never throws on zero or several matches, so it can be polled
     * inside waitUntil.
     */
    private fun shown(s: String) = compose.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty()
    /**
     * The same label also sits on the settings button that opens the dialog. Requiring a clickable
     * node under a dialog picks the dialog's own button.
     */
    private fun inDialog(s: String) = compose.onNode(hasText(s) and hasClickAction() and hasAnyAncestor(isDialog()))

    @Before fun setUp() {
        // install only adds the provider when none is registered, so calling it before every test
        // adds it once per JVM.
        AndroidKeyStore.install(); restartPrefs(app); AppState.clearAll()
        Prefs.setCrashConsentAsked(true); Prefs.setServerHost(hostA)
        // Registers directly through Api and stores the returned id and secret as A's owner
        // account, so the app starts already signed on to A.
        val reg = Api.registerHost("android-host", hostA)
        Prefs.saveOwnerAccount(hostA, reg.getString("device_id"), reg.getString("device_secret"))
    }

    /**
     * Each close is null-guarded where the test may not have set it, because each test starts only
     * one of the activity and the service.
     */
    @After fun tearDown() { scenario?.close(); svc?.destroy(); a.close(); b.close() }

    private fun launch(tab: Int) {
        // Set before launching because the activity reads it when it starts.
        MainActivity.savedTab = tab
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @Test fun secondServerIsAddedChosenAndForgotten() {
        // B now demands this code, so the first attempt, with "wrong", has to be refused.
        b.accessCode = "letmein"
        launch(3)
        compose.onNodeWithText(text(R.string.settings_tab_system)).performClick()
        compose.onNodeWithText(text(R.string.server_add)).performClick()
        compose.onNodeWithText(text(R.string.server_host)).performTextInput(hostB)
        compose.onNodeWithText(text(R.string.server_code)).performTextInput("wrong")
        inDialog(text(R.string.server_add)).performClick()
        compose.waitUntil(10_000) { shown(text(R.string.host_access_denied)) }
        // A refused attempt must not leave a registration behind on B.
        assertTrue(b.hosts.isEmpty())
        // The code field is found by the text it now holds and overwritten in place.
        compose.onNodeWithText("wrong").performTextReplacement("letmein")
        inDialog(text(R.string.server_add)).performClick()
        compose.waitUntil(10_000) { shown(text(R.string.server_restart_title)) }
        // Exactly one host on B shows that only the second, accepted attempt registered.
        assertEquals(1, b.hosts.size)
        compose.onNodeWithText(text(R.string.btn_later)).performClick()
        // The current server's row reads as its host, a space, then the current mark.
        compose.onNodeWithText(hostB + " " + text(R.string.server_current_mark)).assertExists()
        compose.onNodeWithText(hostA).performClick()
        compose.onNodeWithText(text(R.string.btn_later)).performClick()
        compose.onNodeWithText(hostA + " " + text(R.string.server_current_mark)).assertExists()
        // onNodeWithContentDescription demands exactly one match, so only one forget control is on
        // screen here. The second click on the same label confirms.
        compose.onNodeWithContentDescription(text(R.string.server_forget)).performClick()
        compose.onNodeWithText(text(R.string.server_forget)).performClick()
        compose.onNodeWithText(hostB).assertDoesNotExist()
        // Forgetting must also drop B's owner account from Prefs, not just its row.
        assertEquals(listOf(hostA), Prefs.ownerAccounts().map { it.host })
    }

    @Test fun restoreBringsTheObjectsBackOntoTheServerAndIntoTheLists() {
        // This phone keeps two objects of server B, whose stand-in has lost this phone (a reset server).
        Prefs.saveOwnerAccount(hostB, "h-lost", "s-lost")
        // Local ids are built from server ids 41 and 42, which B's StandIn never issued.
        Prefs.saveHostNumbers(listOf(HostNumberInfo(hostB, Prefs.localIdFor(hostB, 41), "+100", "Gate"),
            HostNumberInfo(hostB, Prefs.localIdFor(hostB, 42), "+200", "Garage")))
        launch(1)
        // Robolectric only records the service start, so the test builds and creates HostService
        // from the intent the activity sent.
        svc = Robolectric.buildService(HostService::class.java, shadowOf(app).nextStartedService).create()
        compose.waitUntil(10_000) { AppState.initialSyncDone.value }
        // host_sync answers "auth": the service itself offers the restore.
        compose.waitUntil(10_000) { shown(text(R.string.restore_title)) }
        inDialog(text(R.string.restore_confirm)).performClick()
        // The message is formatted with the counts 2 and 0; the 2 matches the two entries saved
        // above.
        compose.waitUntil(20_000) { shown(text(R.string.restore_done, 2, 0)) }
        compose.onNodeWithText(text(R.string.btn_ok)).performClick()
        // Passes once both listed entries map, through serverIdOf, to ids that B now holds.
        compose.waitUntil(10_000) { AppState.hostNumbers.count { Prefs.serverIdOf(it.id) in b.objects.keys } == 2 }
        compose.onNodeWithText("Gate").assertExists()
        compose.onNodeWithText("Garage").assertExists()
        // Exactly two objects on B: the restore created one per saved entry and no extras.
        assertEquals(2, b.objects.size)
    }
}
