package com.calvovik.app.ui

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.telecom.TelecomManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calvovik.app.MainActivity
import com.calvovik.app.R
import com.calvovik.app.data.ActionState
import com.calvovik.app.data.AppState
import com.calvovik.app.data.GuestNumberInfo
import com.calvovik.app.data.GuestState
import com.calvovik.app.data.HostNumberInfo
import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.restartPrefs
import com.calvovik.stubs.keystore.AndroidKeyStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StandIn

/** The journal and help (issue 18) through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class JournalHelpTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val closers = mutableListOf<() -> Unit>()
    private fun text(id: Int) = app.getString(id)
    /**
     * This is a getter, so each waitUntil poll rereads the shadow's outgoing-call list.
     */
    private val calls get() = shadowOf(app.getSystemService(TelecomManager::class.java)).allOutgoingCalls.size

    @Before fun setUp() {
        AndroidKeyStore.install(); restartPrefs(app); AppState.clearAll(); AppState.journal.clear(); MainActivity.savedTab = -1
        Prefs.setCrashConsentAsked(true)
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
    }

    /**
     * Reversed order: later-opened resources are closed first.
     */
    @After fun tearDown() = closers.reversed().forEach { it() }

    private fun launch() { closers += ActivityScenario.launch(MainActivity::class.java)::close }

    @Test fun journalListsTheFiresNewestFirstCopiesAndClears() {
        // The numbers go straight into AppState with no server behind them, so the taps below only
        // place local calls.
        AppState.hostNumbers.addAll(listOf(HostNumberInfo("", 1, "+100", "Gate"), HostNumberInfo("", 2, "+200", "Door")))
        launch()
        compose.onNodeWithText("Gate").performClick()
        compose.waitUntil(5_000) { calls == 1 }
        compose.onNodeWithText("Door").performClick()
        compose.waitUntil(5_000) { calls == 2 }
        compose.onNodeWithContentDescription(text(R.string.tab_journal)).performClick()
        compose.onAllNodesWithText(text(R.string.journal_who_me)).assertCountEquals(2)
        // Reads a node's vertical position. "Door" was fired second, so newest-first puts it above
        // "Gate" and gives it the smaller y.
        val y = { l: String -> compose.onNodeWithText(l).fetchSemanticsNode().positionInRoot.y }
        assertTrue(y("Door") < y("Gate"))

        compose.onNodeWithContentDescription(text(R.string.journal_copy)).performClick()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The clip must hold one "Me → label" line per fire; the clip itself is the failure
        // message.
        assertTrue(clip, clip.contains("Me → Gate\n") && clip.contains("Me → Door\n"))
        compose.onNodeWithContentDescription(text(R.string.journal_clear)).performClick()
        compose.onNodeWithText(text(R.string.journal_empty)).assertExists()
        compose.onNodeWithText("Gate").assertDoesNotExist()
    }

    @Test fun aGuestsPassOfAPassedOnKeyAppearsAfterThePull() {
        val server = StandIn().start().also { closers += it::close }
        val host = "keyserver.example:${server.port}"
        val (oid, osec) = Api.registerHost("other", host).let { it.getString("device_id") to it.getString("device_secret") }
        val gate = Api.numberAdd(oid, osec, "+100", "", host = host).getInt("id")
        // The user key of the held key is a fixed string, reused below both for the server key and
        // the local guest key.
        val held = "h".repeat(43)
        val kid = Api.keyCreate(oid, osec, "Held", listOf(gate), userKey = held, delegateDepth = 2, host = host).getInt("id")
        // This install holds the key, may pass it on, and a guest it passed it to opened the gate.
        val lid = Prefs.addGuestKey(held, "", host)
        // The local depth matches the delegateDepth the key was created with.
        Prefs.setIncomingDepth(lid, 2)
        AppState.upsertGuest(GuestState(lid, "Owner", ActionState.READY, listOf(GuestNumberInfo(gate, "Gate"))))
        // A child key 99 under the held key, in group "g1", plus a call by it at the gate, are
        // written straight into the server's maps. The call's ts is in seconds.
        server.keys[99] = StandIn.Key(99, oid, "c", "", JSONObject(), parent = kid, grp = "g1")
        server.calls += JSONObject().put("id", 1).put("key_id", 99).put("number_id", gate).put("ts", System.currentTimeMillis() / 1000)
        launch()
        compose.onNodeWithContentDescription(text(R.string.tab_journal)).performClick()
        // The expected journal author is the guest format filled with the passed-on key label.
        val who = app.getString(R.string.journal_who_guest, text(R.string.guests_key_delegated))
        compose.waitUntil(10_000) { compose.onAllNodesWithText(who).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Gate").assertExists()
    }

    @Test fun helpOpensAndClosesAndSevenTapsTurnOnDeveloperMode() {
        launch()
        // The help button is found as a clickable sibling of the journal tab. That tab and the
        // node described as "en" are excluded.
        compose.onNode(hasClickAction() and hasAnySibling(hasContentDescription(text(R.string.tab_journal))) and
            !hasContentDescription(text(R.string.tab_journal)) and !hasContentDescription("en")).performClick()
        compose.onNodeWithText(text(R.string.help_section_actions)).assertExists()
        // The version row reads "v" plus versionName; orEmpty covers a null versionName.
        val version = compose.onNodeWithText("v" + app.packageManager.getPackageInfo(app.packageName, 0).versionName.orEmpty())
        version.performScrollTo()
        // Seven taps on the version row must switch on Prefs.devMode; closing help then removes
        // its sections.
        repeat(7) { version.performClick() }
        assertTrue(Prefs.devMode)
        compose.onNodeWithContentDescription(text(R.string.btn_close)).performClick()
        compose.onNodeWithText(text(R.string.help_section_actions)).assertDoesNotExist()
    }
}
