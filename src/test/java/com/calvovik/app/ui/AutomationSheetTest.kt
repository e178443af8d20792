/*
 * Exercises the per-object automation sheet of MainActivity and the rules it stores through Prefs.
 * Wi-Fi and time rules are saved and read back after Prefs reopens, and they fire the Gate's call
 * once, only inside the time window. A drawn route switches the place rule to route mode, and the
 * rule then fires only when the gate is approached along that route. A radius above the owner's
 * forced maximum cannot be saved. Tests set the wall clock by changing the default time zone, and
 * they drive HostService by idling the main looper for set spans of time.
 */
package com.calvovik.app.ui

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.SystemClock
import android.telecom.TelecomManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calvovik.app.MainActivity
import com.calvovik.app.data.ActionState
import com.calvovik.app.data.AppState
import com.calvovik.app.data.GuestNumberInfo
import com.calvovik.app.data.GuestState
import com.calvovik.app.data.HostNumberInfo
import com.calvovik.app.host.HostService
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.restartPrefs
import com.calvovik.stubs.keystore.AndroidKeyStore
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.TimeUnit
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWifiInfo

/** The automation sheet (issue 17), opened from the object rows of the main tab, and the rules it saves at work. */
@RunWith(RobolectricTestRunner::class)
class AutomationSheetTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is an own object; its rules are stored under the template key "", 0, 5, whose last part
     * is this id.
     */
    private val gate = HostNumberInfo("h.example", 5, "+100200", "Gate")
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()
    private var svc: ServiceController<HostService>? = null

    @Before fun setUp() {
        AndroidKeyStore.install(); restartPrefs(app); AppState.clearAll(); MainActivity.savedTab = -1
        Prefs.setCrashConsentAsked(true)
        AppState.hostNumbers += gate
        // Fine location backs the place rule, and CALL_PHONE lets a fired rule place the Gate's
        // call.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE)
        // The phone is on the "Home" network.
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            // This BSSID is the one the Wi-Fi rule in the firing test expects.
            shadowOf(it).setBSSID("aa:bb:cc:dd:ee:01"); shadowOf(it).setSSID("Home")
        })
    }

    // A scenario left open keeps its recomposer, and the next test's compose rule never sees it idle.
    @After fun tearDown() { scenarios.forEach { it.close() }; svc?.destroy(); TimeZone.setDefault(null) }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    /** The main tab, the object's row, then the row's automation button. */
    private fun openSheet(row: String, button: SemanticsMatcher = hasContentDescription("Auto Setup")) {
        launch()
        compose.onNodeWithText("Main").performClick()
        compose.onNodeWithText(row).performScrollTo().performClick()
        compose.onNode(button).performScrollTo().performClick()
    }

    /**
     * The switch found is the one that shares a parent with the card's title text, and it is
     * scrolled into view before use.
     */
    private fun switchOf(card: String) = compose.onNode(isToggleable() and hasAnySibling(hasText(card))).performScrollTo()

    /** The zone that makes the wall clock (the one AutoCombine reads) show [min] minutes past midnight now. */
    private fun clockAt(min: Int) {
        // o is the wanted minute of the day minus the current UTC minute of the day, brought into
        // 0..1439. With UTC at 15:00 (900) and min 600, -300 becomes 1140.
        val o = ((min - System.currentTimeMillis() / 60_000 % 1440) % 1440 + 1440) % 1440
        // Offsets of 720 or more are taken as negative, so the zone stays within -12:00..+11:59.
        // In the example, 1140 becomes -300 minutes, which is UTC-5, and the wall clock reads
        // 10:00.
        TimeZone.setDefault(SimpleTimeZone(((if (o >= 720) o - 1440 else o) * 60_000).toInt(), "T"))
    }

    @Test fun timeWindowAndWifiRuleOfAnOwnObjectAreReadBackAfterRestart() {
        openSheet("Gate")
        switchOf("Wi-Fi").performClick()
        compose.onNodeWithText("Use current network").performScrollTo().performClick()
        switchOf("Time").performClick()
        compose.onNodeWithText("From").performScrollTo().performTextInput("10:00")
        compose.onNodeWithText("To").performScrollTo().performTextInput("11:00")
        compose.onNodeWithText("Add time").performScrollTo().performClick()
        compose.waitForIdle()
        // The first activity is closed before the reopen, so only the new one is on screen.
        scenarios.removeAt(0).close()

        // This stands for a process restart: in-memory state and Prefs' open stores are dropped,
        // and the Gate is added back because clearAll removed it.
        AppState.clearAll(); restartPrefs(app); AppState.hostNumbers += gate
        openSheet("Gate")
        compose.onNodeWithText("Network: Home").assertExists()
        compose.onNodeWithText("10:00 – 11:00").assertExists()
    }

    @Test fun wifiAndTimeRulesFireTheObjectOnceOnlyInsideTheWindow() {
        // combineMode all ties the Wi-Fi and time rules together; the single entry spans minutes
        // 600 to 660 with an empty day set.
        Prefs.saveGuestTemplate("", 0, 5, Prefs.GuestTemplate(combineMode = "all", wifiEnabled = true, wifiConnectBssid = "aa:bb:cc:dd:ee:01",
            timeEnabled = true, timeEntries = listOf(Prefs.TimeEntry(emptySet(), 10 * 60, 11 * 60))))
        clockAt(12 * 60 + 30)
        launch()
        // launch had the service started, and create builds it from that queued intent.
        svc = Robolectric.buildService(HostService::class.java, shadowOf(app).nextStartedService).create()
        val calls = shadowOf(app.getSystemService(TelecomManager::class.java))
        // For 40 s at 12:30 on the Home network, the Wi-Fi rule matches but the time rule does
        // not, so no call is placed.
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS)
        assertTrue(calls.allOutgoingCalls.isEmpty())
        clockAt(10 * 60 + 30)
        ShadowLooper.idleMainLooper(100, TimeUnit.SECONDS)
        // There is exactly one call after 100 s inside the window, so the rule does not fire again
        // on every check.
        assertEquals(listOf("+100200"), calls.allOutgoingCalls.map { it.address.schemeSpecificPart })
    }

    @Test fun aRouteDrawnOnTheMapIsSavedInRouteModeAndFiresOnlyAlongIt() {
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            // A recent last fix at the gate's own position is what Use my location picks up, as
            // the saved geoLat and geoLon show.
            latitude = 52.5; longitude = 13.4; time = System.currentTimeMillis()
        })
        openSheet("Gate")
        switchOf("Place").performClick()
        compose.onNodeWithText("Use my location").performScrollTo().performClick()
        compose.onNodeWithText("Routes on the map").performScrollTo().performClick()
        compose.onNodeWithText("Draw route").performClick()
        // The last root is the newest window, where the route is drawn; the swipe from its centre
        // by 120, 160 pixels draws the route.
        compose.onAllNodes(isRoot()).onLast().performTouchInput { swipe(center, center + Offset(120f, 160f)) }
        compose.onNodeWithText("Done").performClick()
        compose.onNodeWithContentDescription("Save").performClick()
        compose.waitForIdle()
        val t = Prefs.getGuestTemplate("", 0, 5)
        assertEquals(52.5 to 13.4, t.geoLat to t.geoLon)
        assertEquals("route", t.geoMode)
        // The last point of the only corridor is the far end of the drawn line.
        val far = t.corridors.single().last()

        // Up to the gate from the route's far end and from the opposite side (off the route).
        svc = Robolectric.buildService(HostService::class.java, shadowOf(app).nextStartedService).create()
        val calls = shadowOf(app.getSystemService(TelecomManager::class.java))
        // Each run sends four fixes at 0, 0.5, 0.8 and 1 of the way from the start to the gate,
        // each followed by 11 s of service time. Starting from 52.6, the latitudes are 52.6,
        // 52.55, 52.52 and 52.5.
        fun driveFrom(lat: Double, lon: Double) = listOf(0.0, 0.5, 0.8, 1.0).forEach { f ->
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat + (52.5 - lat) * f; longitude = lon + (13.4 - lon) * f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
        }
        // 105.0 and 26.8 are twice the gate's coordinates, so this start mirrors the far end
        // through the gate. A far end of 52.51, 13.41 gives a start of 52.49, 13.39.
        driveFrom(105.0 - far.lat, 26.8 - far.lon)
        assertTrue(calls.allOutgoingCalls.isEmpty())
        driveFrom(far.lat, far.lon)
        assertEquals(listOf("+100200"), calls.allOutgoingCalls.map { it.address.schemeSpecificPart })

        compose.onNodeWithText("Routes on the map").performScrollTo().performClick()
        compose.onNodeWithText("Delete route").performClick()
        compose.onNodeWithContentDescription("Save").performClick()
        compose.waitForIdle()
        assertEquals("zone", Prefs.getGuestTemplate("", 0, 5).geoMode)
    }

    @Test fun radiusAboveTheOwnersForcedRadiusIsRefused() {
        AppState.upsertGuest(GuestState(7, "keys.example", ActionState.READY, listOf(GuestNumberInfo(1, "Barrier"))))
        // The owner forces the place rule with a 50 m radius and allows at most 100 m.
        Prefs.saveIncomingTemplate(7, 1, Prefs.GuestTemplate(geoEnabled = true, geoLevel = "force", radiusM = 50, ownerRadiusMaxM = 100))
        // The row's unlabelled play button, between Edit and Delete.
        openSheet("Barrier", hasClickAction() and hasAnySibling(hasContentDescription("Edit")) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription))
        // 150 is over the owner's 100 m cap, so the sheet's Save, the last node with that text,
        // stays disabled.
        compose.onNodeWithText("50").performScrollTo().performTextReplacement("150")
        compose.onAllNodesWithText("Save").onLast().assertIsNotEnabled()
        compose.onNodeWithText("150").performTextReplacement("80")
        compose.onAllNodesWithText("Save").onLast().performClick()
        assertEquals(80, Prefs.getIncomingTemplate(7, 1)!!.radiusM)
    }
}
