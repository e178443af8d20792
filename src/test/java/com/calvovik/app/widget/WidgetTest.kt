/*
 * Checks the Key widget, using Robolectric's AppWidgetManager shadow as the launcher. Configuring
 * a widget binds it to an object, and a tap places one call that recreating the activity does not
 * repeat. An intent with a wrong nonce does nothing, and deleting a widget drops its binding. Each
 * test starts from reset prefs, state and journal, with CALL_PHONE granted and one host number,
 * "Gate" (local id 1, phone +100). Every scenario is registered in closers as it is launched, and
 * tearDown closes them all.
 */
package com.calvovik.app.widget

import android.Manifest
import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.telecom.TelecomManager
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calvovik.app.MainActivity
import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.data.HostNumberInfo
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.restartPrefs
import com.calvovik.stubs.keystore.AndroidKeyStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Key widget (issue 8) with Robolectric's AppWidgetManager as the launcher. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so the shadow is fetched fresh on each use.
     */
    private val mgr get() = shadowOf(AppWidgetManager.getInstance(app))
    private val closers = mutableListOf<() -> Unit>()
    /**
     * The number part of the address URI of every outgoing call the TelecomManager shadow has
     * recorded.
     */
    private val calls get() = shadowOf(app.getSystemService(TelecomManager::class.java)).allOutgoingCalls.map { it.address.schemeSpecificPart }

    @Before fun setUp() {
        AndroidKeyStore.install(); restartPrefs(app); AppState.clearAll(); AppState.journal.clear(); MainActivity.savedTab = -1
        Prefs.setCrashConsentAsked(true)
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        AppState.hostNumbers.add(HostNumberInfo("", 1, "+100", "Gate"))
    }

    /**
     * Closes every scenario launched during the test, in launch order.
     */
    @After fun tearDown() = closers.forEach { it() }

    private fun <A : Activity> launch(s: ActivityScenario<A>) = s.also { closers += it::close }

    @Test fun configuredWidgetShowsItsObjectAndItsTapFiresItOnce() {
        val id = mgr.createWidget(KeyWidgetProvider::class.java, R.layout.widget_key)
        val config = launch(ActivityScenario.launchActivityForResult<KeyWidgetConfigActivity>(
            Intent(app, KeyWidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)))
        // Picking an object ends the config activity, whose result must carry RESULT_OK and the
        // same widget id.
        compose.onNodeWithText("Gate").performClick()
        assertEquals(Activity.RESULT_OK, config.result.resultCode)
        assertEquals(id, config.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        val view = mgr.getViewFor(id)
        assertEquals("Gate", view.findViewById<TextView>(R.id.widget_label)!!.text.toString())

        // The tap starts an activity; the test launches MainActivity from the intent Robolectric
        // recorded.
        view.performClick()
        val main = launch(ActivityScenario.launch<MainActivity>(shadowOf(app).nextStartedActivity))
        compose.waitUntil(5_000) { calls == listOf("+100") }
        // Recreating re-delivers the same intent. Still one call and one journal entry shows the
        // tap fired only once.
        main.recreate()
        compose.waitForIdle()
        assertEquals(listOf("+100"), calls)
        assertEquals(1, AppState.journal.size)
    }

    @Test fun aWrongNonceDoesNothingAndDeletingDropsTheBinding() {
        val id = mgr.createWidget(KeyWidgetProvider::class.java, R.layout.widget_key)
        // The widget is bound to "h1", meaning "h" plus local id 1.
        Prefs.setWidgetBinding(id, "h1")
        launch(ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)
            .putExtra("widget_action_key", "h1").putExtra("widget_nonce", "0").putExtra("from_widget", true)))
        compose.waitForIdle()
        assertEquals(0, AppState.journal.size)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(ComponentName(app, KeyWidgetProvider::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        // The broadcast is only delivered once the main looper runs, so the binding is checked
        // after idling it.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, Prefs.getWidgetBinding(id))
    }
}
