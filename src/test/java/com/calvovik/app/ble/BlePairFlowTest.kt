/*
 * Runs the whole pairing and opening flow through the Compose UI of MainActivity, with StandIn as
 * the backend and StandInLock as the device. The test taps through the add-object sheet. It then
 * keeps the lock advertising while pairing, the first signed advertise and the open run on IO
 * threads, checking Prefs, the lock's state and AppState after each stage.
 */
package com.calvovik.app.ble

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calvovik.app.MainActivity
import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.restartPrefs
import com.calvovik.stubs.ble.StandInLock
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StandIn

/** A lock paired from the settings tab's add-object sheet, then opened from the actions tab. */
@RunWith(RobolectricTestRunner::class)
class BlePairFlowTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = StandIn().start()
    private lateinit var lock: StandInLock

    @Before fun setUp() {
        // Resets the process-wide Prefs, AppState and remembered tab, and marks crash consent as
        // already asked, so the activity starts in the same state on each run.
        restartPrefs(app); AppState.clearAll(); MainActivity.savedTab = -1
        Prefs.setCrashConsentAsked(true)
        Prefs.setServerHost("keyserver.example:${server.port}")
        // Without these runtime permissions the app cannot scan for or connect to the lock.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
        lock = StandInLock(app)
    }

    @After fun tearDown() = server.close()

    private fun text(id: Int) = app.getString(id)

    /** Keeps the lock advertising while the app works on the IO threads. */
    private fun advertiseUntil(cond: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        // Advertises every 20 ms for up to 20 s, idling the main looper between rounds, then waits
        // for Compose to settle so the UI reflects what the IO threads did.
        while (!cond() && System.currentTimeMillis() < until) { lock.advertise(); Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        compose.waitForIdle()
    }

    @Test fun pairFromTheAddSheetThenOpenFromTheActionsTab() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(text(R.string.settings_add_object)).performClick()
            compose.onNodeWithText(text(R.string.add_object_type_ble)).performScrollTo().performClick()
            compose.onNode(hasSetTextAction()).performTextInput("Gate")
            compose.onNodeWithText(text(R.string.btn_save)).performScrollTo().performClick()
            // Pairing is complete once the object is saved; its owner device id and secret must
            // equal those the lock holds.
            advertiseUntil { Prefs.getBleObjects().isNotEmpty() }
            val obj = Prefs.getBleObjects().single()
            assertEquals(lock.did, obj.ownerDeviceId)
            assertArrayEquals(lock.secret, obj.ownerSecret)

            // The scan pairing registered hears the signed advertise: seen, and the lock's clock set.
            advertiseUntil { Prefs.getBleObjects().single().lastSeenAt > 0 && lock.clockMs != null }
            lock.advertise()
            compose.onNodeWithText("Gate").performClick()
            // Waits until the lock is open and the object's tracked position counts as open, which
            // drives the "Mine · open" text checked below.
            advertiseUntil { lock.open && AppState.objectStates["b${obj.id}"]?.position?.openish == true }
            assertEquals(1, lock.opens)
            compose.onNodeWithText("Mine · open", substring = true).assertExists()
        }
    }
}
