/*
 * Exercises app lock, sound volume, log sending and Wi-Fi blocking through MainActivity's settings
 * sub-tabs. launch(tab) starts the activity, keeps the scenario for closeScenarios, and then
 * clicks the sub-tab by its label, so each test starts on its sub-tab. Each test checks the screen
 * and also the state underneath it: Prefs, AppState, NetRoute, or the Robolectric shadows of
 * MediaPlayer, ConnectivityManager and WifiManager. setUp clears Prefs and AppState and marks the
 * crash-consent question as already asked before any launch.
 */
package com.calvovik.app.ui

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calvovik.app.MainActivity
import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.net.NetRoute
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.restartPrefs
import com.calvovik.app.util.SoundPlayer
import com.calvovik.stubs.keystore.AndroidKeyStore
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.util.DataSource
import stubs.server.StandIn

/** App lock, sounds and the system tab (issue 15), through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class LockAndSystemTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()
    private fun text(id: Int) = app.getString(id)
    /**
     * Text fields are found by their label text together with a set-text action, so the label and
     * the field are not confused.
     */
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(text(label)))
    private fun shown(s: String) = compose.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty()
    /**
     * Clicking the tab label right after launch means every scenario is already on a settings
     * sub-tab when the test body starts.
     */
    private fun launch(tab: Int) = ActivityScenario.launch(MainActivity::class.java).also {
        scenarios += it
        compose.onNodeWithText(text(tab)).performClick()
    }

    @Before fun setUp() {
        AndroidKeyStore.install(); restartPrefs(app); AppState.clearAll(); MainActivity.savedTab = -1
        Prefs.setCrashConsentAsked(true)
    }

    @After fun closeScenarios() = scenarios.forEach { it.close() }

    @Test fun lockShowsAfterTheBackgroundAndOpensOnlyWithTheRightCode() {
        val s = launch(R.string.settings_tab_system)
        compose.onNodeWithText(text(R.string.code_set)).performScrollTo().performClick()
        // A repeat that differs from the first entry must keep the setup open with a mismatch
        // error. The repeat is then replaced with the matching code.
        field(R.string.code_field).performTextInput("2580")
        field(R.string.code_field_repeat).performTextInput("2581")
        compose.onNodeWithText(text(R.string.pin_next)).performClick()
        compose.onNodeWithText(text(R.string.pin_err_mismatch)).assertExists()
        field(R.string.code_field_repeat).performTextReplacement("2580")
        compose.onNodeWithText(text(R.string.pin_next)).performClick()
        compose.waitUntil(10_000) { shown(text(R.string.code_change)) }
        // The lock switch is clicked twice. Afterwards a code prompt is up while Prefs already
        // reports the lock enabled, and the prompt is cancelled.
        compose.onNodeWithText(text(R.string.app_lock_switch)).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.app_lock_switch)).performClick()
        compose.onNodeWithText(text(R.string.code_title)).assertExists()
        assertTrue(Prefs.getAppLockEnabled())
        compose.onNodeWithText(text(R.string.pin_cancel)).performClick()

        // Dropping to CREATED and back to RESUMED stands in for a trip to the background; the lock
        // screen must then be showing.
        s.moveToState(Lifecycle.State.CREATED)
        s.moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText(text(R.string.app_lock_locked)).assertExists()
        // A wrong code leaves the app locked with an error; the code set earlier then clears
        // AppState.appLocked and removes the lock screen.
        field(R.string.code_field).performTextInput("0000")
        compose.onNodeWithText(text(R.string.pin_ok)).performClick()
        compose.waitUntil(10_000) { shown(text(R.string.code_err_wrong)) }
        field(R.string.code_field).performTextInput("2580")
        compose.onNodeWithText(text(R.string.pin_ok)).performClick()
        compose.waitUntil(10_000) { !AppState.appLocked.value }
        compose.onNodeWithText(text(R.string.app_lock_locked)).assertDoesNotExist()
    }

    @Test fun chosenVolumeIsKeptAndUsedByTheNextSound() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every MediaPlayer the app creates is collected so its volume can be read later. The raw
        // sound resource is registered with a 100 ms duration so the shadow player can prepare it.
        ShadowMediaPlayer.setCreateListener { _, p -> players += p }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.chpok}"), ShadowMediaPlayer.MediaInfo(100, 0))
        launch(R.string.settings_tab_sounds)
        // The only node with a SetProgress action is the volume slider, which is set to 0.5.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        compose.waitForIdle()
        // Prefs is restarted before the read, so the assertion checks the kept value and not one
        // still held from the slider.
        restartPrefs(app)
        assertEquals(0.5f, Prefs.getAppVolume())
        SoundPlayer.playEvent(app, "tap")
        // The player created by the next sound event must use the saved volume.
        assertEquals(0.5f, players.last().leftVolume)
    }

    @Test fun sendingLogsReachesTheServerAndShowsItsSnack() {
        // Started on port 443, as this test sets no server host; it is closed in finally even when
        // an assertion fails.
        val server = StandIn().start(443)
        try {
            // The report must carry this line from host.log in the app's files directory.
            File(app.filesDir, "host.log").writeText("host started\n")
            launch(R.string.settings_tab_system)
            compose.onNodeWithText(text(R.string.log_send)).performScrollTo().performClick()
            compose.waitUntil(20_000) { shown(text(R.string.log_sent)) }
            assertTrue(server.reports.single().getString("log").contains("host started"))
        } finally { server.close() }
    }

    @Test fun blockingTheCurrentWifiListsAndBansItAndRemovingItLiftsTheBan() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Makes the active network a Wi-Fi transport with SSID "Home"; before any block, NetRoute
        // picks the NORMAL route.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Home") })
        assertEquals(NetRoute.Kind.NORMAL, NetRoute.decide(app).kind)

        launch(R.string.settings_tab_system)
        compose.onNodeWithText(app.getString(R.string.privacy_net_current, "Home")).performScrollTo()
        compose.onNodeWithText(text(R.string.privacy_net_block)).performClick()
        compose.onNodeWithText(app.getString(R.string.privacy_net_confirm_text, "Home")).assertExists()
        // The screen's block button and the dialog's confirm share their text, so the confirm is
        // matched by having a dialog ancestor.
        compose.onNode(hasText(text(R.string.privacy_net_block)) and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("Home").assertExists()
        // Once "Home" is listed as blocked, NetRoute chooses a route other than NORMAL; deleting
        // the entry brings back NORMAL.
        assertNotEquals(NetRoute.Kind.NORMAL, NetRoute.decide(app).kind)

        compose.onNodeWithContentDescription(text(R.string.btn_delete)).performScrollTo().performClick()
        compose.onNodeWithText("Home").assertDoesNotExist()
        assertEquals(NetRoute.Kind.NORMAL, NetRoute.decide(app).kind)
    }
}
