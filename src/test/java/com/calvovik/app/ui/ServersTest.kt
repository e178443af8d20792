package com.calvovik.app.ui

import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calvovik.app.MainActivity
import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.data.HostKeyInfo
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
import stubs.server.StandIn

/** The servers part of the settings screen (issue 13): two stand-in backends on this machine under two names. */
@RunWith(RobolectricTestRunner::class)
class ServersTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val a = StandIn().start()
    private val b = StandIn().start()
    private val hostA = "keyserver.example:${a.port}"
    private val hostB = "hub.example:${b.port}"
    private var scenario: ActivityScenario<MainActivity>? = null
    private var svc: ServiceController<HostService>? = null
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun shown(s: String) = compose.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty()
    private fun inDialog(s: String) = compose.onNode(hasText(s) and hasClickAction() and hasAnyAncestor(isDialog()))

    @Before fun setUp() {
        AndroidKeyStore.install(); restartPrefs(app); AppState.clearAll()
        Prefs.setCrashConsentAsked(true); Prefs.setServerHost(hostA)
        val reg = Api.registerHost("android-host", hostA)
        Prefs.saveOwnerAccount(hostA, reg.getString("device_id"), reg.getString("device_secret"))
    }

    @After fun tearDown() { scenario?.close(); svc?.destroy(); a.close(); b.close() }

    private fun launch(tab: Int) {
        MainActivity.savedTab = tab
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @Test fun restoreBringsTheObjectsBackOntoTheServerAndIntoTheLists() {
        // This phone keeps two objects of server B, whose stand-in has lost this phone (a reset server).
        Prefs.saveOwnerAccount(hostB, "h-lost", "s-lost")
        Prefs.saveHostNumbers(listOf(HostNumberInfo(hostB, Prefs.localIdFor(hostB, 41), "+100", "Gate"),
            HostNumberInfo(hostB, Prefs.localIdFor(hostB, 42), "+200", "Garage")))
        launch(1)
        svc = Robolectric.buildService(HostService::class.java, shadowOf(app).nextStartedService).create()
        compose.waitUntil(10_000) { AppState.initialSyncDone.value }
        compose.runOnUiThread { SetRestoreOffer(HostKeyInfo(hostB, 5, "Friend", emptyList(), "auto"))() }
        inDialog(text(R.string.restore_confirm)).performClick()
        compose.waitUntil(20_000) { shown(text(R.string.restore_done, 2, 0)) }
        compose.onNodeWithText(text(R.string.btn_ok)).performClick()
        compose.waitUntil(10_000) { AppState.hostNumbers.count { Prefs.serverIdOf(it.id) in b.objects.keys } == 2 }
        compose.onNodeWithText("Gate").assertExists()
        compose.onNodeWithText("Garage").assertExists()
        assertEquals(2, b.objects.size)
    }
}
